/*
 * Checks what a Palm Thunder burst does to a wandering cultivator that has a target. The burst is
 * triggered through `explode`, centred on the NPC, and the test expects a return of 1. The NPC's
 * target slot must then read null while its saved NBT still names the foe under
 * `RetainedCombatTarget`. A fireball cast must fail while stunned. `clearTargetControl` and
 * discarding both entities undo the setup.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator struck by a Palm Thunder burst lets go of its target until the stun is over, but keeps it in memory. */
class PalmThunderStunTest {
    @Test
    void aStunnedCultivatorPausesItsTargetAndRemembersIt() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            // Combat qi is set far above any spell cost so that the failed cast below can only
            // come from the stun.
            npc.setCombatQiForGameTest(100_000L, 100_000L);
            npc.m_21557_(true);
            // Automatic targeting is off so the NPC does not pick a target again on its own and
            // hide the paused slot.
            npc.disableAutomaticCombatTargetingForGameTest();
            foe.m_21557_(true);
            foe.m_20331_(true);
            npc.m_6034_(164_300.5, 64, 40.5);
            // The foe stands 6 blocks from the NPC along x.
            foe.m_6034_(164_306.5, 64, 40.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);

            // The foe is passed as the burst's source and the burst is centred on the NPC; the
            // test expects a result of 1.
            assertEquals(1, PalmThunderHandler.explode(host.level, foe, null, npc.m_20182_(), 1.0F, 2.0F));
            assertNull(npc.m_5448_(), "the stun pauses the target slot");
            // Writes the NPC to a fresh tag so the remembered target can be read from its saved
            // form.
            CompoundTag saved = npc.m_20240_(new CompoundTag());
            assertTrue(saved.m_128403_("RetainedCombatTarget") && foe.m_20148_().equals(saved.m_128342_("RetainedCombatTarget")),
                    "the paused target stays remembered");
            assertFalse(NpcSpellCaster.castWithOutcome(npc, Spell.FIREBALL, foe).success(), "no cast while stunned");
        } finally {
            PalmThunderHandler.clearTargetControl(npc);
            npc.m_146870_();
            foe.m_146870_();
        }
    }
}
