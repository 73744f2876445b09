/*
 * Casts the surging wave by packet from a player facing along +x, with a still zombie seven blocks
 * ahead. The test checks that the exact Qi cost is paid and then ticks until the zombie's health
 * drops, for at most 40 ticks. The finally block removes any wave projectiles and the zombie,
 * ticks once, clears the floor, and restores the player's position, facing and cultivation data.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The surging wave, cast by the player: a wave runs along the ground toward the aim and strikes the foe ahead. */
class SurgingWaveProjectileEntityTest {
    private static final BlockPos CENTER = new BlockPos(34_150, 63, 300);

    /**
     * Lays a floor from 3 behind to 14 ahead along x and 3 to each side along z, covering the
     * wave's path past the foe.
     */
    private static void floor(Launcher host, net.minecraft.world.level.block.Block block) {
        for (int dx = -3; dx <= 14; dx++) for (int dz = -3; dz <= 3; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    @Test
    void aCastStrikesTheFoeAheadForItsQi() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_(), yaw = host.player.m_146908_();
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        floor(host, Blocks.f_50069_);
        try {
            // Yaw -90 with pitch 0 faces the player level along +x, toward the foe.
            host.player.m_7678_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D, -90.0F, 0.0F);
            // The foe stands seven blocks ahead and faces back toward the player.
            foe.m_7678_(CENTER.m_123341_() + 7.5D, 64.0D, CENTER.m_123343_() + 0.5D, 90F, 0F);
            // Turning off its AI keeps the foe from walking out of the wave's path.
            foe.m_21557_(true);
            host.level.m_7967_(foe);
            data.learnSpell(Spell.SURGING_WAVE);
            data.setSpellEnabled(Spell.SURGING_WAVE, true);
            data.setEquippedSpellAt(0, Spell.SURGING_WAVE.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            float health = foe.m_21223_();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // The message is built only if the check fails, and then lists what the player
            // received.
            assertEquals(100L - Spell.SURGING_WAVE.qiCost(), data.getCurrentQi(), () -> "the cast is paid " + host.player.received());
            // The loop stops as soon as health drops, or after 40 ticks at most.
            for (int i = 0; i < 40 && foe.m_21223_() >= health; i++) host.tick(1);
            assertTrue(foe.m_21223_() < health, "the foe ahead is struck");
        } finally {
            // The entity list is copied first, because removing entities while walking the live
            // list could change it during the loop.
            for (Entity entity : java.util.List.copyOf(host.level.entities())) if (entity instanceof SurgingWaveProjectileEntity) entity.m_146870_();
            foe.m_146870_();
            host.tick(1);
            floor(host, Blocks.f_50016_);
            // The position is restored together with the saved yaw and pitch, in that order.
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
