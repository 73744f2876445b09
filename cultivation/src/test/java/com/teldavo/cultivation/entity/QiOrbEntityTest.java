/*
 * Spawns a pure qi orb worth 20 three blocks east of the host player and one block higher. The
 * player is set to Qi Refining with the basic mind technique and no qi. After 10 ticks the orb
 * must still exist and have risen above its start. After 60 more it must be gone, with either
 * total absorbed qi or cultivation progress higher than before. The finally block cleans up the
 * orb and restores the player's data and position.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A qi orb floats up, then drifts to a cultivator within reach who still wants qi, and feeds their cultivation. */
class QiOrbEntityTest {
    @Test
    void anOrbFloatsThenFlowsIntoANearbyCultivator() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 savedPos = host.player.m_20182_();
        // The orb starts at y 71, one block above the player at y 70 and 3 blocks east of them.
        QiOrbEntity orb = new QiOrbEntity(host.level, 4243.5D, 71.0D, 230.5D, QiElement.PURE, 20);
        try {
            data.setRealm(Realm.QI_REFINING);
            data.equipTechnique(Technique.BASIC_MIND.id());
            // Starting at 0 qi keeps the player a cultivator who still wants qi, so the orb has a
            // reason to drift to them.
            data.setCurrentQi(0L);
            long absorbedBefore = data.getTotalQiAbsorbed();
            long progressBefore = data.getCultivationProgress();
            host.player.m_6034_(4240.5D, 70.0D, 230.5D);
            host.level.m_7967_(orb);
            host.tick(10);
            assertFalse(orb.m_213877_(), "a fresh orb first floats");
            // After 10 ticks the orb is still present and above its start height of 71: it is
            // still floating up.
            assertTrue(orb.m_20186_() > 71.0D);
            host.tick(60);
            assertTrue(orb.m_213877_(), "the orb reaches the cultivator");
            // Either counter rising passes, since the orb's qi may be recorded in either one.
            assertTrue(data.getTotalQiAbsorbed() > absorbedBefore || data.getCultivationProgress() > progressBefore,
                    "its qi becomes cultivation");
        } finally {
            orb.m_146870_();
            data.deserializeNBT(saved);
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }
}
