package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The shadow step pill, eaten by the player: five minutes of shadow step, one pill gone. */
class ShadowStepPillItemTest {
    @Test
    void eatingThePillGivesFiveMinutesOfShadowStepAndUsesOnePill() {
        Launcher host = TestHost.get();
        try {
            host.player.m_21195_(ModEffects.SHADOW_STEP.get());
            ItemStack pills = new ItemStack(ModItems.SHADOW_STEP_PILL.get(), 2);
            // The host does not tick its player, so the eating is finished as the game finishes it.
            pills.m_41720_().m_5922_(pills, host.level, host.player);
            assertEquals(1, pills.m_41613_());
            assertEquals(6000, host.player.m_21124_(ModEffects.SHADOW_STEP.get()).m_19557_());
        } finally {
            host.player.m_21195_(ModEffects.SHADOW_STEP.get());
        }
    }
}
