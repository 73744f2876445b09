/*
 * Adds a cultivator and a zombie two blocks apart, gives the cultivator the zombie as its target,
 * and checks that the saved tag records it. Both bodies are then removed, and the tag is loaded
 * into a new cultivator with an expiry five ticks ahead. Ticking past the expiry shows the
 * remembered target staying in the save and blocking automatic target scanning until it runs out,
 * then both clearing.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator remembers the target it held through a save; an unloaded one keeps its slot until the memory runs out in play. */
class WanderingCultivatorTargetMemoryTest {
    @Test
    void aHeldTargetIsSavedAsMemoryThatHoldsTheSlotUntilItRunsOut() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        WanderingCultivatorEntity reloaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        try {
            npc.m_7678_(132_010.5, 64, 10.5, 0.0F, 0.0F);
            npc.m_21557_(true);
            zombie.m_6034_(132_012.5, 64, 10.5);
            zombie.m_21557_(true);
            level.m_7967_(npc);
            level.m_7967_(zombie);
            npc.m_6710_(zombie);
            host.tick(1);
            // The save is taken one tick after the target is set, and the RetainedCombatTarget key
            // must hold the zombie's UUID.
            CompoundTag saved = npc.m_20240_(new CompoundTag());
            assertEquals(zombie.m_20148_(), saved.m_128342_("RetainedCombatTarget"));

            // Both bodies unload; the cultivator comes back with a memory that runs out 5 ticks from now.
            npc.m_146870_();
            zombie.m_146870_();
            // The expiry is rewritten to the current game time plus 5, so it falls between the
            // 4-tick and 7-tick checks below.
            saved.m_128356_("RetainedCombatTargetExpiresAt", level.m_46467_() + 5L);
            reloaded.m_20258_(saved);
            // Loading takes the saved UUID, so a fresh random one keeps the reloaded body from
            // sharing the removed NPC's id in the level.
            reloaded.m_20084_(UUID.randomUUID());
            level.m_7967_(reloaded);
            // After 4 ticks the expiry at now + 5 has not passed, so the memory must still be
            // saved.
            host.tick(4);
            assertTrue(reloaded.m_20240_(new CompoundTag()).m_128403_("RetainedCombatTarget"));
            assertFalse(reloaded.automaticTargetScanEnabledForGameTest(), "the absent remembered target keeps the slot");
            // Three more ticks reach now + 7, past the expiry, so the memory is dropped and
            // scanning resumes.
            host.tick(3);
            assertFalse(reloaded.m_20240_(new CompoundTag()).m_128403_("RetainedCombatTarget"), "the memory ran out");
            assertTrue(reloaded.automaticTargetScanEnabledForGameTest());
        } finally {
            // Removing again in finally covers a failure before the first removals, and it also
            // removes the reloaded body.
            npc.m_146870_();
            zombie.m_146870_();
            reloaded.m_146870_();
        }
    }
}
