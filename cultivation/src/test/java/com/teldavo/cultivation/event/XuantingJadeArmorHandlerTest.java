/*
 * Checks the Xuanyu jade armor passive for a player made a Xuan Ting demon at Mahayana realm, out
 * of human form. A ToggleSpellPacket sent from the client must switch it on, and once on it must
 * cancel the player's death event and leave at least 1 health. The player's cultivation data and
 * health are saved first and put back in the finally block.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleSpellPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** The jade armor is a passive a Xuan Ting demon switches on; switched on, it saves him from a lethal blow. */
class XuantingJadeArmorHandlerTest {
    @Test
    void aXuanTingDemonSwitchesTheJadeArmorOnAndItSavesHimFromDeath() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        float health = host.player.m_21223_();
        try {
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_TING);
            data.setHumanForm(false);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.XUANYU_JADE_ARMOR);
            // Starting from disabled makes the next assertion show that the packet did the
            // switching.
            data.setSpellEnabled(Spell.XUANYU_JADE_ARMOR, false);
            ModNetwork.CHANNEL.sendToServer(new ToggleSpellPacket(Spell.XUANYU_JADE_ARMOR.id(), true));
            assertTrue(data.isSpellEnabled(Spell.XUANYU_JADE_ARMOR), "the client switches the passive on");

            // Health 0 plus a posted death event stands in for the lethal blow, without any damage
            // actually being dealt.
            host.player.m_21153_(0.0F);
            LivingDeathEvent death = new LivingDeathEvent(host.player, host.level.m_269111_().m_269425_());
            MinecraftForge.EVENT_BUS.post(death);
            assertTrue(death.isCanceled() && host.player.m_21223_() >= 1.0F, "the armor takes the lethal blow");
        } finally {
            // Health is restored before the data, both from the values saved before the try.
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }
}
