/*
 * Checks that Sword Ring, equipped in slot 0 of the player's current spell wheel page and then
 * selected over the network, casts nothing before an item is put in the main hand. Once the hand
 * holds the given item, the cast launches seven YuJianSwordEntity. The player's position and
 * cultivation data are saved and restored, and every sword entity left over is discarded.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.YuJianSwordEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The sword ring: cast with a sword in hand, seven flying swords leave the caster; with none, nothing is cast. */
class YuJianJueHandlerTest {
    @Test
    void theRingLaunchesSevenSwordsOnlyWithASwordInHand() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(36500.5, 70.0, 50.5);
            data.setRealm(Realm.QI_REFINING);
            data.learnSpell(Spell.SWORD_RING);
            // Equipping and selecting on whichever page is current means the cast packet uses the
            // slot just filled.
            int page = data.getSpellWheelPage();
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 0, Spell.SWORD_RING.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 0));
            // Full Qi rules out a lack of Qi as the reason the first cast produces nothing.
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertEquals(0, swords(host), "no sword, no ring");
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertEquals(7, swords(host));
        } finally {
            // The swords are collected into a list before any is discarded, so the level's entity
            // collection is not changed while it is being streamed.
            host.level.entities().stream().filter(e -> e instanceof YuJianSwordEntity).toList().forEach(e -> e.m_146870_());
            host.player.m_6034_(x, y, z);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Counts only sword entities that are not yet removed, so swords already discarded do not
     * count.
     */
    private static long swords(Launcher host) {
        return host.level.entities().stream().filter(e -> e instanceof YuJianSwordEntity s && !s.m_213877_()).count();
    }
}
