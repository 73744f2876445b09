/*
 * Learns Water Affinity, equips it into slot 0 of the current wheel page, selects that slot and
 * casts, all by packet, then checks for the effect and for a drop from 50 qi. The effect is
 * removed and the cultivation data restored afterwards.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** Water Affinity is cast from the wheel like any active art: it is paid and lets the caster breathe water. */
class WaterAffinitySpellCastTest {
    @Test
    void aCastPaysAndGrantsWaterBreathing() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.learnSpell(Spell.WATER_AFFINITY);
            // The page is read from the data so equip, select and cast all use the same page.
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(data.getSpellWheelPage(), 0, Spell.WATER_AFFINITY.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(data.getSpellWheelPage(), 0));
            // Qi is set after equipping and selecting, just before the cast, so any drop comes
            // from the cast.
            data.setCurrentQi(50L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(host.player.m_21023_(MobEffects.f_19608_), "the caster breathes water");
            // Only a decrease is checked, not an exact cost.
            assertTrue(data.getCurrentQi() < 50L, "the cast is paid");
        } finally {
            // The effect is removed apart from the data restore on the next line.
            host.player.m_21195_(MobEffects.f_19608_);
            data.deserializeNBT(saved);
        }
    }
}
