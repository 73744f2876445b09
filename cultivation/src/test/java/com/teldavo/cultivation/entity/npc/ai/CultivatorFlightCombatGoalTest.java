package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cultivator that took to the air against a far foe is steered through the air toward it. */
class CultivatorFlightCombatGoalTest {
    @Test
    void aFlyerInAFightClosesOnItsFoeThroughTheAir() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.NASCENT_SOUL);
            npc.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
            npc.setCombatQiForGameTest(100_000, 100_000);
            // Above the ground the generator lays at y 63, so the first step toward the foe is not into it.
            npc.m_6034_(33_000.5, 70, 300.5);
            foe.m_6034_(33_020.5, 70, 300.5); // beyond the 16 blocks that call for flight
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            host.tick(3);
            assertTrue(npc.m_20068_(), "the cultivator took to the air");
            Vec3 toward = foe.m_20182_().m_82546_(npc.m_20182_());
            Vec3 motion = npc.m_20184_();
            assertTrue(motion.f_82479_ * toward.f_82479_ + motion.f_82481_ * toward.f_82481_ > 0, "it flies at its foe: " + motion);
        } finally {
            npc.m_146870_();
            foe.m_146870_();
        }
    }
}
