/*
 * Checks how the natal sword Dharma spell's charge starts and stops. pressDharma builds a bound
 * natal sword step by step: Mahayana realm, a sword item in equipment slot 12, the art learned and
 * equipped, and the ritual's start tick moved back so the next tick completes it. It then sets
 * insight, refreshes the technique bonuses, equips the spell in slot 0, sets 800 Qi and sends a
 * BeginChargeSpellPacket. One test checks the 25 Qi opener; the other ends the blade from outside
 * and expects the charge to close. cleanUp discards any active strike and restores data and
 * position.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The natal sword's Dharma is held on the key: pressing it pays the opener and the charge starts from it. */
class NatalSwordArtHandlerTest {

    /** A Mahayana caster with a bound, well-understood natal sword and Dharma on the wheel, who presses the key. */
    private static CultivationData pressDharma(Launcher host) {
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Both tests run at x 118,040.5, away from the other tests' areas.
        host.player.m_6034_(118040.5D, 61.0D, 40.5D);
        data.setRealm(Realm.MAHAYANA);
        // Slot 12 is the same slot the bond service test fills for the natal sword.
        data.setEquipmentSlotCopy(12, new ItemStack(Items.f_42383_));
        data.getLearnedTechniques().add(Technique.NATAL_SWORD_ART.id());
        data.equipTechnique(Technique.NATAL_SWORD_ART.id());
        // The first tick, with the art equipped, starts the ritual.
        host.tick(1);
        // Moving the start back by RITUAL_TICKS - 1 makes the next tick the ritual's last: with
        // 100-tick rituals started at tick 500, the start becomes 401.
        data.setNatalSwordRitualStartTick(data.getNatalSwordRitualStartTick() - NatalSwordRules.RITUAL_TICKS + 1);
        host.tick(1);
        assertNotNull(data.getNatalSwordBondId(), "the sword is bound");
        data.setNatalSwordInsightHalf(8000L);
        // The bonus cache is invalidated before refresh so the new insight is used rather than a
        // cached value.
        data.invalidateTechniqueBonusCache();
        NatalSwordTechnique.refresh(data);
        data.learnSpell(Spell.NATAL_SWORD_DHARMA);
        data.setEquippedSpellAt(0, Spell.NATAL_SWORD_DHARMA.id());
        data.setSelectedSpellSlot(0);
        // A pool of 800 Qi reads 775 after the 25 Qi opener.
        data.setCurrentQi(800L);
        ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
        assertEquals(Spell.NATAL_SWORD_DHARMA.id(), data.getChargingSpellId(), "the charge begins");
        return data;
    }

    private static void cleanUp(Launcher host, Vec3 at, CompoundTag saved) {
        // The active strike entity is discarded before the data is restored.
        NatalSwordEntity strike = NatalSwordBondService.activeStrike(host.player);
        if (strike != null) strike.m_146870_();
        CultivationCapability.get(host.player).orElseThrow().deserializeNBT(saved);
        host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    @Test
    void pressingDharmaPaysItsTwentyFiveQiOpenerAndTheChargeStartsThere() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        CompoundTag saved = CultivationCapability.get(host.player).orElseThrow().serializeNBT();
        try {
            CultivationData data = pressDharma(host);
            // 800 - 25 = 775 leaves the pool while the charge starts at 25, so the opener moves
            // into the charge.
            assertEquals(775L, data.getCurrentQi(), "the opener costs 25 Qi");
            assertEquals(25L, data.getChargedQi(), "and the charge starts from it");
        } finally {
            cleanUp(host, at, saved);
        }
    }

    @Test
    void aDharmaBladeEndedFromOutsideClosesItsCastersChannel() {
        Launcher host = TestHost.get();
        Vec3 at = host.player.m_20182_();
        CompoundTag saved = CultivationCapability.get(host.player).orElseThrow().serializeNBT();
        try {
            CultivationData data = pressDharma(host);
            NatalSwordEntity strike = NatalSwordBondService.activeStrike(host.player);
            assertNotNull(strike, "the charging blade is out");
            // finish is called on the blade itself, not through the spell, to show that the
            // blade's end reaches back to the caster's charge.
            strike.finish();
            assertFalse(data.isCharging(), "the blade's end closes the channel");
            long qi = data.getCurrentQi();
            // Qi is compared across five ticks; a channel still open would keep drawing from the
            // pool.
            host.tick(5);
            assertEquals(qi, data.getCurrentQi(), "and nothing more is drawn for it");
        } finally {
            cleanUp(host, at, saved);
        }
    }
}
