/*
 * Checks that the azure dragon blade spends qi only when a left-click packet has armed its rend
 * and a melee swing follows. The player's cultivation data, position, rotation and selected hotbar
 * slot are captured first and put back in the finally. The plain swing runs first as a control,
 * and its qi reading is the baseline for both later checks. The activation packet goes through
 * ModNetwork's channel, and the result is read from qi and from the last message the player
 * received.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureLeftClickContext;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.ActivateTreasureLeftClickPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** A left click on a foe with the azure dragon blade arms its rend; the melee swing that follows lets it loose on the next tick. */
class TreasureCombatAbilityHandlerTest {
    @Test
    void anArmedRendGoesOffWithTheFollowingSwingAndAPlainSwingDoesNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The serialized tag is the snapshot that deserializeNBT restores in the finally, undoing
        // identity, realm and qi changes even when an assertion fails.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_(), pitch = host.player.m_146909_();
        int selected = host.player.m_150109_().f_35977_;
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            data.setIdentityId("farmer");
            data.setRealm(Realm.GOLDEN_CORE);
            // Qi is filled to its maximum so any spend shows as a drop below the value captured as
            // full.
            data.setCurrentQi(data.getMaxQi());
            // One tick lets the changed identity and realm settle before the fight is set up.
            host.tick(1);
            host.player.m_7678_(35_600.5, 64, 100.5, -90F, 0F);
            // The foe stands 1.5 blocks further along x than the player, with the opposite yaw, so
            // the two face each other within melee reach.
            foe.m_7678_(35_602.0, 64, 100.5, 90F, 0F);
            foe.m_21557_(true);
            host.level.m_7967_(foe);
            ItemStack blade = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", "azure_dragon_blade_low")));
            // Slot 0 is both selected and filled, matching the slot index the packet names below.
            host.player.m_150109_().f_35977_ = 0;
            host.player.m_150109_().m_6836_(0, blade);
            // Captured after the blade is in hand, so the baseline comes from the same state the
            // swings use.
            long full = data.getCurrentQi();

            // The control swing: it runs with no armed rend, so qi must not move over the
            // following tick.
            host.player.m_5706_(foe);
            host.tick(1);
            assertEquals(full, data.getCurrentQi(), "a plain swing costs no qi");

            // The packet names slot 0, the same stack, the rend ability, an entity context and the
            // foe's network id, which together tie the arming to this target.
            ModNetwork.CHANNEL.sendToServer(new ActivateTreasureLeftClickPacket(0, blade, TreasureAbility.AZURE_DRAGON_REND,
                    TreasureLeftClickContext.ENTITY, foe.m_19879_()));
            // Checked with no tick in between, so arming alone must leave qi at full.
            assertEquals(full, data.getCurrentQi(), "the click only arms the rend");
            host.player.m_5706_(foe);
            host.tick(1);
            assertTrue(data.getCurrentQi() < full, "the swing let the rend loose");
            // The last received entry is cast to a Component; its text must contain the activation
            // key, and the assertion message shows the text if it does not.
            Component last = (Component) host.player.received().get(host.player.received().size() - 1);
            assertTrue(last.getString().contains("treasure.activated"), last.getString());
        } finally {
            foe.m_146870_();
            // Empties slot 0 before the selected slot is restored, so the blade does not stay in
            // the player's inventory.
            host.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            host.player.m_150109_().f_35977_ = selected;
            host.player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
            data.deserializeNBT(saved);
        }
    }
}
