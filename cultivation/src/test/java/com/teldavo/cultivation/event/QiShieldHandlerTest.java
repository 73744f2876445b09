package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * An immortal cultivator's learned Qi Shield pays a whole hit with Qi, a point a point, and the hit
 * still makes the attacker its foe; with too little Qi the hit lands. A player's partial shield takes
 * its realm's share of a hit and the body defense the next part; of a tribulation bolt the shield
 * takes at most 60 % and the body leaves at least half of the rest.
 */
class QiShieldHandlerTest {
    @Test
    void aFullShieldPaysTheHitWithQiAndStillMarksTheAttacker() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie raider = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.m_6034_(150_600.5D, 70.0D, 100.5D);
            raider.m_6034_(150_602.5D, 70.0D, 100.5D);
            host.level.m_7967_(npc);
            host.level.m_7967_(raider);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.learnSectRewardSpell(Spell.QI_SHIELD);
            npc.setCombatQiForGameTest(10L, 1_000L);
            float health = npc.m_21223_();

            npc.m_6469_(npc.m_269291_().m_269333_(raider), 6.0F);
            assertEquals(health, npc.m_21223_(), 0.001F, "the shield takes the whole hit");
            assertEquals(4L, npc.getCurrentQi(), "six Qi for six damage");
            assertEquals(raider, npc.m_5448_(), "the attacker is its foe all the same");

            npc.m_6469_(npc.m_269291_().m_269333_(raider), 6.0F);
            assertEquals(4L, npc.getCurrentQi(), "four Qi cannot pay six");
            assertEquals(health - 6.0F, npc.m_21223_(), 0.001F, "so the hit lands");
        } finally {
            npc.m_146870_();
            raider.m_146870_();
        }
    }

    @Test
    void aPlayersPartialShieldAndBodyDefenseTakeTheirShares() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.HARD);
            data.setRealm(Realm.SOUL_FORMATION); // a 70 % shield, a body defense of 15
            data.learnSpell(Spell.QI_SHIELD);
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false); // the realm's spirit shield stays down
            data.setCurrentQi(100L);
            host.tick(1);
            host.player.m_21153_(host.player.m_21233_());
            float health = host.player.m_21223_();
            host.player.m_6469_(host.player.m_269291_().m_269264_(), 60.0F);
            assertEquals(58L, data.getCurrentQi(), "42 of 60 paid with Qi");
            assertEquals(health - 3.0F, host.player.m_21223_(), 0.001F, "15 of the other 18 soaked");
            host.player.m_6469_(TribulationHandler.damageSourceForGameTest(host.level), 20.0F);
            assertEquals(46L, data.getCurrentQi(), "12 of the bolt's 20");
            assertEquals(health - 7.0F, host.player.m_21223_(), 0.001F, "half of the other 8 stays");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21153_(host.player.m_21233_());
        }
    }
}
