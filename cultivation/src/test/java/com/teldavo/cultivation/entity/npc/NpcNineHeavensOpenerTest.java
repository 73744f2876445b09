/*
 * Spawns a True Immortal WanderingCultivatorEntity that knows the Nine Heavens Thunder Prison,
 * with a zombie foe six blocks east on a temporary floor. Targeting the foe while the NPC has no
 * Qi leaves a pending combat opener and no domain. Refilling Qi and ticking then lets the NPC
 * raise the prison through NineHeavensThunderPrisonHandler, pay once at 90% of the spell's cost,
 * and clear the pending flag. The finally block discards whatever was spawned and overwrites the
 * floor with another block.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An immortal NPC who knows the Nine Heavens prison opens a fight with it once its Qi allows, paying the flawless body's price. */
class NpcNineHeavensOpenerTest {
    /**
     * Fixed point for the floor and both entities: the NPC stands at its centre and the foe 6
     * blocks further along x.
     */
    private static final BlockPos CENTER = new BlockPos(137_300, 63, 200);

    /**
     * Lays a 17 by 9 patch at y 63, from dx -4 to 12 and dz -4 to 4, so it covers the NPC at dx 0
     * and the foe at dx 6. It is called once with one block to build the floor and once in finally
     * with another to replace it.
     */
    private static void floor(Launcher host, Block block) {
        for (int dx = -4; dx <= 12; dx++) for (int dz = -4; dz <= 4; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    @Test
    void theFightOpensWithThePrisonOnceQiAllows() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        // Stays null unless the prison is actually raised, so the finally block only discards a
        // domain that exists.
        NineHeavensThunderPrisonEntity domain = null;
        floor(host, Blocks.f_50069_);
        try {
            npc.m_7678_(CENTER.m_123341_() + 0.5, 64, CENTER.m_123343_() + 0.5, -90.0F, 0.0F);
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            npc.forceLearnSpellForGameTest(Spell.NINE_HEAVENS_THUNDER_PRISON);
            // Current Qi is 0 out of a maximum of 500, so the opener cannot be paid at the moment
            // the target is set.
            npc.setCombatQiForGameTest(0L, 500L);
            host.level.m_7967_(npc);
            foe.m_21557_(true);
            foe.m_7678_(CENTER.m_123341_() + 6.5, 64, CENTER.m_123343_() + 0.5, 90.0F, 0.0F);
            host.level.m_7967_(foe);

            npc.m_6710_(foe);
            assertTrue(npc.hasPendingNineHeavensCombatOpener(), "the opener waits for Qi");
            assertEquals(null, NineHeavensThunderPrisonHandler.activeDomain(npc));
            // The price is the spell's cost times 0.90, rounded up. For a cost of 301 this gives
            // 270.9, so the price is 271 and 500 Qi would leave 229.
            long price = (long) Math.ceil(Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost() * 0.90D);
            npc.setCombatQiForGameTest(500L, 500L);
            // Two ticks give the NPC's own tick the chance to notice the refilled Qi and cast the
            // pending opener.
            host.tick(2);
            domain = NineHeavensThunderPrisonHandler.activeDomain(npc);
            assertNotNull(domain, "the prison is raised");
            assertEquals(500L - price, npc.getCurrentQi(), "paid once at the flawless body's price");
            assertFalse(npc.hasPendingNineHeavensCombatOpener());
        } finally {
            // Cleanup runs even when an assertion fails. One tick after discarding lets the level
            // process the removals before the floor is overwritten.
            if (domain != null) domain.m_146870_();
            npc.m_146870_();
            foe.m_146870_();
            host.tick(1);
            floor(host, Blocks.f_50016_);
        }
    }
}
