/*
 * Measures how much health a freshly spawned zombie loses from one 10-point hit by the player
 * holding each tier of the thunderstruck peach sword, with the player's realm set to Qi Refining
 * for the test and restored afterwards.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The thunderstruck peach swords are tiered from their MID sword: each tier's blow on the undead adds a point more exorcism. */
class ModItemsTest {
    /**
     * Spawns a zombie at the given x, hits it for 10 from the player's damage source while the
     * tier's sword is in the main hand, and returns health before minus health after; the finally
     * block removes the zombie and empties the hand.
     */
    private static float undeadLoss(Launcher host, ItemTier tier, double x) {
        LivingEntity zombie = EntityType.f_20501_.m_20615_(host.level);
        try {
            host.player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.ARTIFACT_ITEM_FAMILIES.get("thunderstruck_peach_sword").get(tier).get()));
            zombie.m_6034_(x, 64.0D, 420.5D);
            host.level.m_7967_(zombie);
            float before = zombie.m_21223_();
            zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 10.0F);
            return before - zombie.m_21223_();
        } finally {
            zombie.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void theThunderSwordsExorcismClimbsAPointATierFromItsMidSword() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // Saved so the realm change can be undone by deserializing it in finally.
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.QI_REFINING);
            // With the 10-point hit as the base, the extra is 0.3, 0.4 and 0.7 for LOW, MID and
            // IMMORTAL; each call uses an x three blocks further on, so the zombies never share a
            // spot.
            assertEquals(10.3F, undeadLoss(host, ItemTier.LOW, 114_400.5D), 1.0e-4F);
            assertEquals(10.4F, undeadLoss(host, ItemTier.MID, 114_403.5D), 1.0e-4F);
            assertEquals(10.7F, undeadLoss(host, ItemTier.IMMORTAL, 114_406.5D), 1.0e-4F);
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
