/*
 * Checks that a cultivator kept fighting a foe turns serious and manifests its Dharma body from
 * its own tick, paying qi for it. The NPC is at Body Integration, knows the spell, holds 1000 of
 * 1000 qi and takes a zombie four blocks away as its target. After 200 ticks the body must not
 * exist yet. After 45 more, 245 in all, the NPC must be serious with the body manifest.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator who keeps fighting a hale foe turns serious after 240 ticks and manifests its Dharma body, paying for it. */
class NpcDharmaBodyTest {
    @Test
    void aSeriousEncounterManifestsTheDharmaBodyFromTheNpcsOwnTick() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        Zombie foe = new Zombie(EntityType.f_20501_, host.level);
        try {
            npc.m_6034_(103_000.5, 64.0, 20.5);
            npc.setRealmForGameTest(Realm.BODY_INTEGRATION);
            npc.forceLearnSpellForGameTest(Spell.DHARMA_BODY_MANIFESTATION);
            npc.setCombatQiForGameTest(1_000L, 1_000L);
            foe.m_6034_(103_004.5, 64.0, 20.5);
            foe.m_21557_(true);
            foe.m_20331_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            // Two hundred ticks fall short of the 240-tick threshold, so no body may appear yet.
            host.tick(200);
            assertFalse(DharmaBodyManifestationHandler.hasActiveState(npc), "not before the encounter turns serious");
            // Forty-five more ticks bring the total to 245, five past the threshold, which leaves
            // room to turn serious and then manifest.
            host.tick(45);
            assertTrue(DharmaBodyManifestationHandler.isNpcSeriousForGameTest(npc));
            assertTrue(DharmaBodyManifestationHandler.hasActiveState(npc), "the body is manifest");
            // Qi must fall by more than 300 from the full 1000, which covers both the activation
            // and the upkeep paid so far.
            assertTrue(npc.getCurrentQi() < 700L, "its activation and upkeep are paid");
        } finally {
            // Handler state tied to this NPC is cleared before removal so that it cannot carry
            // into other tests.
            DharmaBodyManifestationHandler.clearForGameTest(npc);
            npc.m_146870_();
            foe.m_146870_();
        }
    }
}
