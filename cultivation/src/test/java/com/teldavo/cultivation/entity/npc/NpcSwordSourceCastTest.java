/*
 * Checks where an NPC's Flying Sword takes its sword from. A Thunderstruck Peach Sword in slot 0
 * of the m_35311_ container, which the assertions call trade stock, must not let the cast succeed
 * or cost qi. The same sword placed in cultivation equipment slot 1 through
 * trySetCultivationEquipmentSlot must let it succeed, and the stock stack must still count one
 * afterwards.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** An NPC's sword arts fly a sword it holds or wears in a treasure slot; a sword kept as trade stock does not count. */
class NpcSwordSourceCastTest {
    @Test
    void aSwordArtIsRefusedOnTradeStockAloneAndCastFromATreasureSlot() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.m_7678_(144_010.5, 70, 20.5, 0.0F, 0.0F);
            target.m_7678_(144_015.5, 70, 20.5, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            // True Immortal realm with 100 000 of 100 000 qi, so the refused cast is checked by
            // exact comparison with the full pool.
            npc.setCombatQiForGameTest(100_000L, 100_000L);
            npc.m_21557_(true);
            target.m_21557_(true);
            npc.forceLearnSpellForGameTest(Spell.FLYING_SWORD);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);
            npc.m_6710_(target);
            // The sword goes into container slot 0 after m_6710_ has been called with the target.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get()));

            assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.FLYING_SWORD, target).success(), "trade stock only");
            assertEquals(100_000L, npc.getCurrentQi(), "a refused cast takes nothing");
            assertTrue(npc.trySetCultivationEquipmentSlot(1, new ItemStack(ModItems.THUNDERSTRUCK_PEACH_SWORD.get())));
            assertTrue(NpcSpellCaster.castWithOutcome(npc, Spell.FLYING_SWORD, target).success(), "sword in treasure slot 1");
            // The successful cast must leave container slot 0 alone; its m_41613_ stays 1.
            assertEquals(1, npc.m_35311_().m_8020_(0).m_41613_(), "the trade stock stays");
        } finally {
            npc.m_146870_();
            target.m_146870_();
        }
    }
}
