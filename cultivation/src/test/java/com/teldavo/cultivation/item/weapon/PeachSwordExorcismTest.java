/*
 * Hits a zombie and a cow once each for 10 damage while the player, set to Qi Refining, holds the
 * peach sword, then compares how much health each lost. The player's cultivation data is saved as
 * NBT before any change and reloaded in the finally block, together with the main hand and both
 * bodies, so a failed assertion still leaves the shared host player as it was.
 */
package com.teldavo.cultivation.item.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A peach sword's blow on an undead body adds its exorcism share (3 % of the hit at Qi Refining); a living body takes the plain hit. */
class PeachSwordExorcismTest {
    @Test
    void aZombieTakesTheExorcismShareAndACowDoesNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The snapshot is taken before setRealm, so reloading it undoes the realm change even when
        // an assertion fails.
        CompoundTag saved = data.serializeNBT();
        LivingEntity zombie = EntityType.f_20501_.m_20615_(host.level);
        LivingEntity cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            data.setRealm(Realm.QI_REFINING);
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PEACH_SWORD.get()));
            zombie.m_6034_(96_800.5D, 64.0D, 80.5D);
            cow.m_6034_(96_803.5D, 64.0D, 80.5D);
            host.level.m_7967_(zombie);
            host.level.m_7967_(cow);
            // Both health values are read before either hit, so each assertion measures only its
            // own body's loss.
            float zombieBefore = zombie.m_21223_(), cowBefore = cow.m_21223_();
            zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 10.0F);
            cow.m_6469_(host.level.m_269111_().m_269075_(host.player), 10.0F);
            // The cow's loss must be exactly the 10 passed in, within 1e-4 to allow for float
            // rounding.
            assertEquals(10.0F, cowBefore - cow.m_21223_(), 1.0e-4F);
            // At 3 % the share of a 10-point hit is 10 × 0.03 = 0.3, so the zombie loses 10 + 0.3
            // = 10.3.
            assertEquals(10.3F, zombieBefore - zombie.m_21223_(), 1.0e-4F);
        } finally {
            // Each change the test made is undone here in turn, so later tests sharing the host
            // see no leftover bodies, sword or realm.
            zombie.m_146870_();
            cow.m_146870_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            data.deserializeNBT(saved);
        }
    }
}
