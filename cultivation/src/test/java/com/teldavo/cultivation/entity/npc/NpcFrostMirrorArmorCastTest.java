/*
 * Checks that an NPC who knows Frost Mirror Armor puts it on, paying once, both when it is struck
 * first and when it takes a foe as target. Each test cultivator is built the same way by the npc
 * helper: a mortal with 100 of 100 qi and the armor learned. The helper records each one in the
 * added list, so the finally block can reset the handler's per-owner state and remove every
 * entity. The two NPCs stand ten blocks apart along x, with the zombie between them.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** An NPC who knows Frost Mirror Armor puts it on, paid once, when a fight starts or when the first blow lands, and it takes that blow. */
class NpcFrostMirrorArmorCastTest {
    private static WanderingCultivatorEntity npc(Launcher host, double x, List<Entity> added) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The entity joins the cleanup list first, so it is removed even if a later setup step
        // throws.
        added.add(npc);
        npc.m_7678_(x, 70, 60.5, 0.0F, 0.0F);
        npc.setRealmForGameTest(Realm.MORTAL);
        // With 100 qi, the balance expected after one cast is simply 100 minus the spell's cost.
        npc.setCombatQiForGameTest(100L, 100L);
        npc.m_21557_(true);
        npc.forceLearnSpellForGameTest(Spell.FROST_MIRROR_ARMOR);
        host.level.m_7967_(npc);
        return npc;
    }

    @Test
    void theArmorGoesOnAtTheFightsStartOrTheFirstBlowAndIsPaidOnce() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        try {
            Zombie foe = EntityType.f_20501_.m_20615_(host.level);
            added.add(foe);
            foe.m_21557_(true);
            foe.m_7678_(137_103.5, 70, 60.5, 0.0F, 0.0F);
            host.level.m_7967_(foe);

            WanderingCultivatorEntity hit = npc(host, 137_100.5, added);
            // The cost is read once from the first NPC and reused for the second, which the helper
            // sets up identically.
            long cost = NpcSpellCaster.spellCost(hit, Spell.FROST_MIRROR_ARMOR);
            float health = hit.m_21223_();
            // An 8-point blow from the zombie is the first hit. The armor must rise in response
            // and absorb it, leaving health unchanged within 0.01.
            hit.m_6469_(host.level.m_269111_().m_269333_(foe), 8.0F);
            assertTrue(FrostMirrorArmorHandler.isActive(hit), "the first blow calls up the armor");
            assertEquals(health, hit.m_21223_(), 0.01F, "and the armor takes it");
            // Exactly one cost deducted shows the blow triggered a single cast.
            assertEquals(100L - cost, hit.getCurrentQi(), "paid once");

            WanderingCultivatorEntity fighter = npc(host, 137_110.5, added);
            // Setting a target, with no blow at all, must also put the armor on.
            fighter.m_6710_(foe);
            assertTrue(FrostMirrorArmorHandler.isActive(fighter), "taking a foe puts the armor on");
            assertEquals(100L - cost, fighter.getCurrentQi(), "paid once");
        } finally {
            for (Entity entity : added) {
                if (entity instanceof WanderingCultivatorEntity npc) FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                entity.m_146870_();
            }
            host.tick(1);
        }
    }
}
