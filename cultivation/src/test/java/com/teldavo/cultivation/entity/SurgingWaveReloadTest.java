/*
 * Casts a Surging Wave through the mod's network channel, saves the projectile it spawns into a
 * tag, and loads that tag into a new projectile made from the registered type. The test then
 * compares caster, velocity and yaw between the two. Before anything changes, the test snapshots
 * the player's cultivation data, position and facing. The finally block restores them and also
 * clears the floor strip and any wave still in the level.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A wave in flight saved with its chunk and loaded back: it is still the caster's and keeps its motion and facing. */
class SurgingWaveReloadTest {
    /**
     * The x of 158,600 lies apart from the coordinates the other tests in this package use, so the
     * strip and the flying wave do not meet their entities.
     */
    private static final BlockPos CENTER = new BlockPos(158_600, 63, 60);

    @Test
    void aReloadedWaveKeepsItsCasterAndItsMotion() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        // Lays a strip 18 blocks long (dx -3 to 14) and 7 wide (dz -3 to 3) at y 63, so the player
        // placed at y 64 stands on it; the long side runs toward +x, the way the player faces at
        // yaw -90.
        for (int dx = -3; dx <= 14; dx++) for (int dz = -3; dz <= 3; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        try {
            // Centres the player on the block with yaw -90 and pitch 0; the argument order is x,
            // y, z, yaw, pitch, the same order the restore in the finally block uses.
            host.player.m_7678_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D, -90.0F, 0.0F);
            // Each step readies the cast: the spell is learned, enabled, equipped in slot 0, and
            // that slot is selected, with 100 qi to pay for it.
            data.learnSpell(Spell.SURGING_WAVE);
            data.setSpellEnabled(Spell.SURGING_WAVE, true);
            data.setEquippedSpellAt(0, Spell.SURGING_WAVE.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(100L);
            // The packet takes no arguments, so which spell is cast depends on the selected slot
            // set above.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // Two ticks let the packet be handled and the wave be added to the level before the
            // search below.
            host.tick(2);
            SurgingWaveProjectileEntity wave = null;
            // If more than one wave were present, the last one found is kept.
            for (Entity entity : host.level.entities()) if (entity instanceof SurgingWaveProjectileEntity w) wave = w;
            assertNotNull(wave);
            // Writes the wave to a fresh tag the way it is written when its chunk is saved.
            CompoundTag chunkCopy = wave.m_20240_(new CompoundTag());
            SurgingWaveProjectileEntity reloaded = ModEntities.SURGING_WAVE_PROJECTILE.get().m_20615_(host.level);
            // Loading into an instance that never joined the level isolates what the tag alone
            // carries.
            reloaded.m_20258_(chunkCopy);
            assertSame(host.player, reloaded.m_19749_(), "the wave is still the caster's");
            // The original velocity must also be non-zero, so a wave at rest cannot pass just by
            // matching a zero reload.
            assertTrue(reloaded.m_20184_().m_82554_(wave.m_20184_()) < 1.0E-9 && wave.m_20184_().m_82556_() > 0.0D,
                    "and flies on as it flew");
            assertTrue(Math.abs(reloaded.m_146908_() - wave.m_146908_()) < 1.0E-4F, "facing the way it faced");
            reloaded.m_146870_();
        } finally {
            // Iterates a copy, so removing waves cannot disturb the live entity collection
            // mid-loop; the tick that follows lets the removals take effect.
            for (Entity entity : java.util.List.copyOf(host.level.entities())) if (entity instanceof SurgingWaveProjectileEntity) entity.m_146870_();
            host.tick(1);
            // Puts the same strip back to the default state of Blocks.f_50016_.
            for (int dx = -3; dx <= 14; dx++) for (int dz = -3; dz <= 3; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            // The cultivation data is restored last, after every step that used it.
            data.deserializeNBT(saved);
        }
    }
}
