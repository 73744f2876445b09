/*
 * Checks that the blood burn effect scales spell damage by 10% per tier step. With no effect the
 * multiplier is 1.0, and after a pill of the second tier is applied it is 1 + 0.10 × (ordinal +
 * 1). The effect is removed before and after, so the shared player starts and ends without it.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class BloodBurnPillItemTest {
    @Test
    void bloodBurnRaisesSpellDamageByTenPercentPerLevel() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        player.m_21195_(ModEffects.BLOOD_BURN.get());
        assertEquals(1.0D, BloodBurnPillItem.spellDamageMultiplier(player), 1.0E-9);
        PillTier tier = PillTier.values()[1];
        assertTrue(BloodBurnPillItem.applyToLiving(player, tier));
        // For the tier at index 1 the ordinal is 1, so the multiplier is 1 + 0.10 × 2 = 1.2.
        assertEquals(1.0D + 0.10D * (tier.ordinal() + 1), BloodBurnPillItem.spellDamageMultiplier(player), 1.0E-9);
        player.m_21195_(ModEffects.BLOOD_BURN.get());
    }
}
