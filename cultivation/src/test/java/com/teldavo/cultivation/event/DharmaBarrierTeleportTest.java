/*
 * Raises the player to Body Integration, manifests the Dharma Body on full Qi and refreshes its
 * barrier. It then issues a /tp that would drop a wandering cultivator two blocks from the player,
 * inside the barrier, and checks that the cultivator stays at its original x. The player's
 * position and cultivation data are restored afterwards, and both the body and the shield are
 * cleared.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A command teleport into another body's Dharma barrier leaves the teleported body outside, where it stood. */
class DharmaBarrierTeleportTest {
    @Test
    void aTeleportIntoADharmaBarrierEndsOutsideIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        // Keeps the chunks at both the player's and the cultivator's positions loaded, so the
        // command and the barrier act on live chunks.
        TestHost.keepLoaded(host.level, new BlockPos(184_300, 64, 100), new BlockPos(184_320, 64, 100));
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            host.player.m_6034_(184_300.5D, 64.0D, 100.5D);
            npc.m_6034_(184_320.5D, 64.0D, 100.5D);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            // Activation spends Qi, so the pool is filled first; the assertion on the next line
            // fails if activation is refused.
            data.setCurrentQi(data.getMaxQi());
            assertTrue(DharmaBodyManifestationHandler.activate(host.player));
            // The barrier is refreshed at once instead of waiting for a tick, so it already covers
            // the destination when the command runs.
            PersonalSpiritShieldHandler.refreshBarrierForGameTest(host.player);
            // The target 184302.5 is two blocks from the player and eighteen from the cultivator's
            // spot at 184320.5.
            host.run("/tp @e[type=teldavo_cultivation:wandering_cultivator,sort=nearest,limit=1] 184302.5 64 100.5");
            // A match to within 1e-6 means the cultivator was not moved at all, not merely pushed
            // to the barrier's edge; the command output is appended to help explain a failure.
            assertEquals(184_320.5D, npc.m_20185_(), 1.0E-6D, "the body stays outside the barrier: " + TestHost.output());
        } finally {
            DharmaBodyManifestationHandler.clearForGameTest(host.player);
            PersonalSpiritShieldHandler.clearShieldForTest(host.player);
            npc.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            data.deserializeNBT(saved);
        }
    }
}
