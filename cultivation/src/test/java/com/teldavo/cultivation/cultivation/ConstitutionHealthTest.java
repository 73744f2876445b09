/*
 * Checks that constitution points raise the player's max health once a tick has run. For the demon
 * bloodline case it reads the health modifier keyed by PlayerVitalityBudget.ATTRIBUTE_HEALTH. Each
 * data change is followed by a tick because health is applied on ticks. The saved data is restored
 * and ticked again in finally, so the shared player returns to its earlier health.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The player's constitution (and a demon's bloodline share of it) raises its max health on its tick. */
class ConstitutionHealthTest {
    @Test
    void constitutionPointsRaiseThePlayersMaxHealth() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRace(Race.HUMAN);
            data.setAttrConstitution(0);
            host.tick(1);
            // Baseline with zero points; the next assertion compares against it, so other health
            // sources cancel out.
            float bare = host.player.m_21233_();
            data.setAttrConstitution(10);
            host.tick(1);
            assertEquals(bare + 20.0F, host.player.m_21233_(), 1.0E-3F, "ten points at two health each");
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            host.tick(1);
            // Read on the modifier: the race's innate origin bonus follows on its own 20-tick pulse.
            assertEquals(22 * 4.0D, zhenyuanHealth(host), 1.0E-3D, "a Xuan Wu demon: ten points and twelve of blood at four each");
            data.setAttrConstitution(0);
            data.setRace(Race.HUMAN);
            // With zero points and the human race again, the modifier must be gone or hold zero.
            host.tick(1);
            assertEquals(0.0D, zhenyuanHealth(host), 1.0E-3D, "the share goes with the points");
        } finally {
            data.deserializeNBT(saved);
            host.tick(1);
        }
    }

    /**
     * Returns the modifier's amount, or 0 when the player has none, so a removed modifier and a
     * zero one compare alike.
     */
    private static double zhenyuanHealth(Launcher host) {
        AttributeModifier modifier = host.player.m_21051_(Attributes.f_22276_).m_22111_(PlayerVitalityBudget.ATTRIBUTE_HEALTH);
        return modifier == null ? 0.0D : modifier.m_22218_();
    }
}
