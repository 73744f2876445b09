package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** Under the Shadow Step pill, the shadow-step key steps the player eight blocks the way he looks. */
class ShadowStepKeyClientJobTest {
    @Test
    void theKeyStepsThePlayerForward() {
        Launcher host = TestHost.get();
        host.player.m_146922_(0.0F);
        host.player.m_146926_(0.0F);
        host.player.m_7292_(new MobEffectInstance(ModEffects.SHADOW_STEP.get(), 200));
        double z = host.player.m_20189_();
        host.run("key key.teldavo_cultivation.shadow_step");
        assertEquals(z + 8.0D, host.player.m_20189_(), 1.0E-6D);
    }
}
