/*
 * Checks that a player's logout ends their active mirror water clone. The test builds a 9 by 9
 * floor around CENTER, equips and casts the spell through the network channel, and posts a
 * PlayerLoggedOutEvent on the Forge bus. It expects the clone to be released with reason LOGOUT
 * and no longer returned by activeEffect. The finally block finishes and removes the clone, clears
 * the floor, puts the player back and restores the NBT snapshot of the cultivation data.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A player's mirror water clone does not outlive its owner's leaving: logging out ends it. */
class MirrorWaterCloneLifecycleTest {
    /**
     * An x of 35,400 keeps this floor well away from the clone handler test's floor at x 2300.
     */
    private static final BlockPos CENTER = new BlockPos(35_400, 63, 100);

    @Test
    void theOwnerLoggingOutEndsTheCloneForThatReason() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        // dx and dz each run from -4 to 4, so 81 positions at CENTER's height are written; the
        // matching loop in finally writes the other state over the same square.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        MirrorWaterCloneEntity clone = null;
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            data.learnSpell(Spell.MIRROR_WATER_CLONE);
            data.setSpellEnabled(Spell.MIRROR_WATER_CLONE, true);
            data.setEquippedSpellAt(0, Spell.MIRROR_WATER_CLONE.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // The pool is 100 Qi, the same amount the handler test casts from.
            data.setCurrentQi(100L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            clone = MirrorWaterCloneHandler.activeEffect(host.player);
            assertNotNull(clone);
            // Posting the event on the bus, rather than disconnecting, keeps the shared player
            // online for the tests that follow.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(host.player));
            assertEquals(MirrorWaterCloneEntity.ReleaseReason.LOGOUT, clone.releaseReason());
            // Marking the clone is not enough: the handler must also stop returning it for this
            // player.
            assertNull(MirrorWaterCloneHandler.activeEffect(host.player));
        } finally {
            // finish receives clone even when the cast made none and it stayed null.
            MirrorWaterCloneHandler.finish(clone, null);
            if (clone != null) clone.m_146870_();
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
