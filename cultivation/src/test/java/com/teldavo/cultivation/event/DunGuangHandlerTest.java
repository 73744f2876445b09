/*
 * Runs one full escape-light cycle on the host player. It covers castPlayer's realm gate, the
 * one-flight-at-a-time rule, the velocity driven along the look, cancelled falls while active, and
 * tryManualStop with the single spared landing after it. Cultivation data, position, yaw, pitch
 * and motion are saved first and put back in finally, so the host player is left as the test found
 * it.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import org.junit.jupiter.api.Test;

/** The escape light: a realm-gated dash toward where the caster looks, with no fall damage while it lasts and on the landing after. */
class DunGuangHandlerTest {
    /**
     * Posts a fresh 12-block fall through the Forge bus and reports whether a handler cancelled
     * it; each call is a separate landing, which is how the spared landings are counted.
     */
    private static boolean fallCancelled(Launcher host) {
        LivingFallEvent fall = new LivingFallEvent(host.player, 12.0F, 1.0F);
        MinecraftForge.EVENT_BUS.post(fall);
        return fall.isCanceled();
    }

    @Test
    void theLightCarriesTheCasterForwardSparesItsFallAndStopsOnRequest() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        float yaw = host.player.m_146908_();
        float pitch = host.player.m_146909_();
        try {
            // The player is turned to yaw -90 and pitch 0 so the look lies along positive x, which
            // is why the velocity check below wants x above zero and z near zero.
            host.player.m_6034_(21_000.5, 90, 100.5);
            host.player.m_146922_(-90.0F);
            host.player.m_146926_(0.0F);
            // GOLDEN_CORE shows the refusal; the assertion message puts the threshold at Nascent
            // Soul.
            data.setRealm(Realm.GOLDEN_CORE);
            assertFalse(DunGuangHandler.castPlayer(host.player), "below Nascent Soul the light is refused");
            assertFalse(DunGuangHandler.isActive(host.player));
            data.setRealm(Realm.NASCENT_SOUL);
            assertTrue(DunGuangHandler.castPlayer(host.player));
            assertTrue(DunGuangHandler.isActive(host.player));
            // A second cast while one is active returns false without ending the first, as
            // isActive is still true five ticks later.
            assertFalse(DunGuangHandler.castPlayer(host.player), "one flight at a time");
            host.tick(5);
            assertTrue(DunGuangHandler.isActive(host.player));
            Vec3 velocity = DunGuangHandler.currentVelocity(host.player);
            assertTrue(velocity.f_82479_ > 0.0 && Math.abs(velocity.f_82481_) < 1.0E-6, "driven along the look: " + velocity);
            assertTrue(fallCancelled(host), "no fall damage in flight");

            // Stopping records MANUAL as the reason and grants a one-time landing grace: the first
            // fall after it is cancelled, the second is not.
            assertTrue(DunGuangHandler.tryManualStop(host.player));
            assertFalse(DunGuangHandler.isActive(host.player));
            assertEquals(DunGuangHandler.StopReason.MANUAL, DunGuangHandler.lastStopReason(host.player));
            assertTrue(fallCancelled(host), "the first landing after the light is spared");
            assertFalse(fallCancelled(host), "only that one");
        } finally {
            // Stopping again here ends any flight left behind by a failed assertion before the
            // saved state is restored.
            DunGuangHandler.tryManualStop(host.player);
            data.deserializeNBT(saved);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            host.player.m_20256_(Vec3.f_82478_);
        }
    }
}
