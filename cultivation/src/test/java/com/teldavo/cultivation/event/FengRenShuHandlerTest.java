/*
 * Sends a full wind blade cast through ModNetwork: equip WIND_BLADE into slot 0 of the current
 * wheel page, select that slot, fill qi, then send CastSpellPacket. It then counts the live
 * FengRenShuBladeEntity instances in the level. The packets go in that order so the selected slot
 * already holds the spell when the cast arrives. Blades, position and cultivation data are cleaned
 * up in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The wind blade spell: one cast from the spell wheel sends out six blades. */
class FengRenShuHandlerTest {
    @Test
    void aCastSendsOutSixBlades() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(36520.5, 70.0, 50.5);
            data.setRealm(Realm.QI_REFINING);
            data.learnSpell(Spell.WIND_BLADE);
            // The page is read from the data so the equip and select packets address the page
            // currently shown on the wheel.
            int page = data.getSpellWheelPage();
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 0, Spell.WIND_BLADE.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 0));
            // Qi is filled to the maximum so the cast cannot fail on cost.
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            // Only blades not yet removed count, so exactly six live blades must exist right after
            // the cast.
            assertEquals(6, host.level.entities().stream().filter(e -> e instanceof FengRenShuBladeEntity b && !b.m_213877_()).count());
        } finally {
            // The blades are collected into a list before being discarded, so the level's entity
            // stream is not changed while it is being read.
            host.level.entities().stream().filter(e -> e instanceof FengRenShuBladeEntity).toList().forEach(e -> e.m_146870_());
            host.player.m_6034_(x, y, z);
            data.deserializeNBT(saved);
        }
    }
}
