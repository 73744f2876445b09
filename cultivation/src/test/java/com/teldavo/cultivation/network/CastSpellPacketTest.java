/*
 * Checks that the cast packet acts on whatever the spell wheel has selected. Each step counts the
 * player's messages first, sends the packet, then reads the newest reply. With nothing selected
 * the reply is cast.no_selection. A selected speed burst with 0 qi replies cast.no_qi and adds no
 * effect, while with full qi it adds the effect and lowers qi. A spell removed from the learned
 * set counts as no selection. A selected passive is toggled at no qi cost. The cultivation data is
 * saved as NBT and restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** The cast key: the client sends an empty request, the server casts the spell selected on the wheel. */
class CastSpellPacketTest {
    /**
     * Returns the newest message, but only after checking the list grew past before, so every step
     * proves that a reply was sent.
     */
    private static String lastReply(Launcher host, int before) {
        List<Component> received = host.player.received();
        assertTrue(received.size() > before, "the caster is told the outcome");
        return received.get(received.size() - 1).getString();
    }

    /**
     * Puts the spell in slot 0 of the current wheel page and selects that slot, both through
     * packets, as the client would.
     */
    private static void select(CultivationData data, Spell spell) {
        int page = data.getSpellWheelPage();
        ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 0, spell.id()));
        ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 0));
    }

    @Test
    void theSelectedActiveSpellIsCastAndPaidForAndEveryRefusalLeavesThePlayerAsItWas() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.QI_REFINING);
            // Slot -1 leaves nothing selected, which produces the cast.no_selection reply below.
            data.setSelectedSpellSlot(-1);
            int before = host.player.received().size();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(lastReply(host, before).contains("cast.no_selection"), "nothing selected");

            data.learnSpell(Spell.SPEED_BURST);
            select(data, Spell.SPEED_BURST);
            assertEquals(Spell.SPEED_BURST.id(), data.getSelectedSpellId());
            // Zero qi means the cast must be refused without applying the effect.
            data.setCurrentQi(0L);
            before = host.player.received().size();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(lastReply(host, before).contains("cast.no_qi"));
            assertNull(host.player.m_21124_(MobEffects.f_19596_), "no qi, no spell");

            // Filling qi to the maximum lets the cast go through and shows it was paid for,
            // because qi then ends below full.
            long full = data.getMaxQi();
            data.setCurrentQi(full);
            before = host.player.received().size();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNotNull(host.player.m_21124_(MobEffects.f_19596_), "the speed burst is cast");
            assertTrue(data.getCurrentQi() < full, "and paid for");
            assertTrue(lastReply(host, before).contains("cast.active_done"));

            // A spell the caster no longer owns is not cast, even if it is still on the wheel.
            host.player.m_21195_(MobEffects.f_19596_);
            // Only the learned set changes while the wheel keeps the spell, and the cast still
            // treats the selection as empty.
            data.getLearnedSpells().remove(Spell.SPEED_BURST.id());
            before = host.player.received().size();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(lastReply(host, before).contains("cast.no_selection"));
            assertNull(host.player.m_21124_(MobEffects.f_19596_));

            // A passive on the wheel is switched by the cast key instead of cast.
            data.learnSpell(Spell.IRON_BODY);
            select(data, Spell.IRON_BODY);
            // The enabled state is read first, so the flip can be checked whichever way it
            // started.
            boolean enabled = data.isSpellEnabled(Spell.IRON_BODY);
            long qi = data.getCurrentQi();
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertEquals(!enabled, data.isSpellEnabled(Spell.IRON_BODY));
            assertEquals(qi, data.getCurrentQi(), "a passive toggle costs nothing");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21195_(MobEffects.f_19596_);
        }
    }
}
