/*
 * Checks that equipping Evergreen Blood Art multiplies the player's m_21233_ value by 1.1 one host
 * tick later, and that clearing the equipped id brings it back on the next tick. The capability
 * data is serialized before any change and deserialized in finally. One more tick follows so the
 * restored state reaches the player before other tests run.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The equipped art's share of max health follows the player's tick: on with Evergreen Blood Art, off again without it. */
class TechniqueEffectHandlerTest {
    @Test
    void evergreenBloodArtRaisesMaxHealthByATenthWhileEquipped() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // The baseline is read only after a tick, so the handler has already applied whatever
            // was equipped before the art is learned.
            host.tick(1);
            double plain = host.player.m_21233_();
            data.learnTechnique(Technique.EVERGREEN_BLOOD_ART.id());
            data.setEquippedTechniqueId(Technique.EVERGREEN_BLOOD_ART.id());
            host.tick(1);
            // For example, a baseline of 20 expects 22. The 1.0E-4 tolerance absorbs
            // floating-point rounding in the multiply.
            assertEquals(plain * 1.1D, host.player.m_21233_(), 1.0E-4D);
            // An empty id unequips the art; the next tick must remove its share entirely rather
            // than leave it stacked.
            data.setEquippedTechniqueId("");
            host.tick(1);
            assertEquals(plain, host.player.m_21233_(), 1.0E-4D);
        } finally {
            data.deserializeNBT(saved);
            host.tick(1);
        }
    }
}
