/*
 * Checks that the spirit nurturing gourd, cast from the hand, restores a tier share of the qi
 * ceiling once and then refuses a second cast while it cools down. The player's cultivation data
 * and persistent data are saved first. Proc cooldowns are cleared before and after. The finally
 * block puts back the persistent tag, the data, the cooldowns, the item cooldown and an empty
 * hand.
 */
package com.teldavo.cultivation.item.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Right-clicking an active treasure casts its ability once, then the treasure waits out its cooldown. */
class ActiveTreasureItemTest {
    @Test
    void theGourdRestoresItsTierShareOfTheQiCeilingAndThenCoolsDown() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Item gourd = ModItems.SPIRIT_NURTURING_GOURD.get();
        // A snapshot of the player's persistent data, written back in finally after every key set
        // during the test is removed.
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        try {
            EquipmentProcCooldowns.clearOwnerForGameTest(host.player);
            // The qi sea attribute is set before the ceiling is read, so the expected restore is
            // worked from the resulting maximum.
            data.setAttrQiSea(2_000);
            long ceiling = data.getMaxQi();
            data.setCurrentQi(0L);
            String id = ForgeRegistries.ITEMS.getKey(gourd).toString();
            assertEquals(InteractionResult.SUCCESS, host.use(id));
            // Integer arithmetic on the mid tier's percent: a ceiling of 5,000 at 30 percent would
            // give 1,500. The assertion allows one point of difference.
            long expected = ceiling * TreasureTierScaling.gourdRestorePercent(ItemTier.MID) / 100L;
            assertEquals(expected, data.getCurrentQi(), 1.0D);

            data.setCurrentQi(0L);
            assertEquals(InteractionResult.FAIL, host.use(id), "a second cast right away meets the cooldown");
            // Qi still at zero shows the refused cast restored nothing.
            assertEquals(0L, data.getCurrentQi());
        } finally {
            // The keys are copied to a list first so they can be removed without running over the
            // live key set.
            for (String key : java.util.List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
            data.deserializeNBT(saved);
            EquipmentProcCooldowns.clearOwnerForGameTest(host.player);
            host.player.m_36335_().m_41527_(gourd);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
