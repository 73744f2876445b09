/*
 * Drives immortal-body Qi recovery by posting living tick events for the player, with its tick
 * counter set by hand. It checks that a mortal realm gains nothing. A True Immortal realm must
 * gain the flawless body's per-second amount, and only when the counter lands on a whole second. A
 * spirit lock must make recoverSecond both return and add zero. The counter and cultivation data
 * are restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

class ImmortalBodyHandlerTest {
    @Test
    void anImmortalBodyRecoversQiEachSecondUnlessItsSpiritIsLocked() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        int ticks = host.player.f_19797_;
        try {
            data.setRealm(Realm.MORTAL);
            data.setCurrentQi(0L);
            // 40 is a multiple of 20, so the tick itself falls on a whole second; the zero result
            // comes from the mortal realm.
            host.player.f_19797_ = 40;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(host.player));
            assertEquals(0L, data.getCurrentQi(), "a mortal body recovers nothing extra");

            data.setRealm(Realm.TRUE_IMMORTAL);
            data.setCurrentQi(0L);
            long perSecond = ImmortalBody.FLAWLESS.recoveryFor(data.getMaxQi());
            assertTrue(perSecond > 0L);
            // 41 is not a multiple of 20, so this tick must add nothing.
            host.player.f_19797_ = 41;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(host.player));
            assertEquals(0L, data.getCurrentQi(), "only on the whole second");
            host.player.f_19797_ = 60;
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(host.player));
            // From 0 Qi, one recovery is expected to give the per-second amount, capped at the
            // maximum.
            assertEquals(Math.min(perSecond, data.getMaxQi()), data.getCurrentQi());

            data.setCurrentQi(0L);
            SpiritLockHandler.lockEntity(host.player);
            try {
                // Called directly, not through an event, so the lock is checked without depending
                // on the tick counter.
                assertEquals(0L, ImmortalBodyHandler.recoverSecond(host.player));
                assertEquals(0L, data.getCurrentQi());
            } finally {
                SpiritLockHandler.unlockEntity(host.player);
            }
        } finally {
            host.player.f_19797_ = ticks;
            data.deserializeNBT(saved);
        }
    }
}
