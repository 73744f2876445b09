/*
 * Sets four Golden Core cultivators against their own zombies and reads their emergency flags
 * after three ticks. Each fighter stands at its own x along the same z. All start with 50 of 1,000
 * qi. One holds a low-grade qi recovery pill. The last two know CORE_SELF_DESTRUCT, and only the
 * critical one is cut to a fifth of its maximum. The fighter helper records every entity it adds,
 * so the finally block removes them all.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Low on qi, a cultivator falls back unless it carries a recovery pill; only a critically hurt one charges its core. */
class CultivatorEmergencyDecisionTest {
    @Test
    void nearlySpentCultivatorsRetreatUnlessSuppliedAndOnlyTheCriticalOnesSelfDestruct() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        try {
            WanderingCultivatorEntity spent = fighter(host, added, 60_000.5, 0);
            WanderingCultivatorEntity supplied = fighter(host, added, 60_010.5, 0);
            // Inventory slot 0 takes the pill; this is the only difference between the supplied
            // fighter and the spent one.
            supplied.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_QI_RECOVERY_LOW.get()));
            WanderingCultivatorEntity healthy = fighter(host, added, 60_020.5, 1);
            WanderingCultivatorEntity critical = fighter(host, added, 60_030.5, 1);
            // 0.2F of the maximum makes the critical case; the healthy fighter knows the same
            // spell but keeps its full value and must flee instead.
            critical.m_21153_(critical.m_21233_() * 0.2F);
            // Three ticks let the goals decide before any flag is read.
            host.tick(3);
            assertTrue(spent.isEmergencyRetreating(), "a twentieth of its qi left and no pill: it falls back");
            assertFalse(supplied.isEmergencyRetreating(), "a qi recovery pill keeps it in the fight");
            assertTrue(healthy.isEmergencyRetreating() && !healthy.isEmergencySelfDestructCharging(), "unhurt, it flees rather than self-destruct");
            assertTrue(critical.isEmergencySelfDestructCharging(), "critically hurt, it charges its core");
        } finally {
            // Every npc and foe is removed through the shared list, whatever assertion failed.
            added.forEach(Entity::m_146870_);
        }
    }

    /**
     * selfDestruct acts only as a flag: any value above zero teaches CORE_SELF_DESTRUCT.
     */
    private static WanderingCultivatorEntity fighter(Launcher host, List<Entity> added, double x, int selfDestruct) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        if (selfDestruct > 0) npc.forceLearnSpellForGameTest(Spell.CORE_SELF_DESTRUCT);
        // 50 of 1,000 is 5%, the twentieth the first assertion message names.
        npc.setCombatQiForGameTest(50L, 1_000L);
        npc.m_6034_(x, 64, 300.5);
        // Each foe stands 4 blocks along z from its fighter.
        foe.m_6034_(x, 64, 304.5);
        host.level.m_7967_(npc);
        host.level.m_7967_(foe);
        added.add(npc);
        added.add(foe);
        // m_6710_ runs after both are in the level, and each fighter gets its own zombie.
        npc.m_6710_(foe);
        return npc;
    }
}
