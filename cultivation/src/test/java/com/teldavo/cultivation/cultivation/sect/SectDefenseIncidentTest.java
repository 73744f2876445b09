/*
 * Two tests on sect hostility. The first posts a death event for a registered disciple killed by
 * the host player, checks one incident opens, saves the data to a tag and reloads it, then sets
 * the saved incident's schema to 1 and reloads to see it dropped. The second spawns a guard
 * disciple and a new intruder player, marks the intruder an enemy with GUARD_DISCIPLE as the
 * retaliating role, and checks the guard's target and last attacker. Each finally block
 * unregisters and discards what its test spawned.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** Sect hostility: a player who slays a member opens a defense incident (kept across a save unless of an older schema); the guards of the retaliating role turn on a marked enemy. */
class SectDefenseIncidentTest {
    @Test
    void aMurderOpensAnIncidentThatSurvivesASaveUnlessItsSchemaIsOlder() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(86_700, 64, 100);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 860_003L, center, false, 32);
        WanderingCultivatorEntity victim = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        victim.m_6034_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        host.level.m_7967_(victim);
        sects.registerNpcMember(victim, sect.id, SectRole.OUTER_DISCIPLE, center, null, null, null);
        try {
            // The death reaches the sect code only through the Forge event bus, with the host
            // player as the source's causing entity.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(null, host.player)));
            assertEquals(1, sects.defenseIncidentCountForGameTest(sect.id));

            // The data is written into a fresh compound tag; loading that tag back restores the
            // single incident.
            CompoundTag saved = sects.m_7176_(new CompoundTag());
            assertEquals(1, SectSavedData.load(saved).defenseIncidentCountForGameTest(sect.id));
            // Type 10 asks for a list of compound tags; the row is found by comparing its "id"
            // with this sect's id.
            ListTag rows = saved.m_128437_("sects", 10);
            for (int i = 0; i < rows.size(); i++) {
                if (sect.id.equals(rows.m_128728_(i).m_128461_("id"))) {
                    // Only the first incident of the row is edited; it is the row's one incident.
                    rows.m_128728_(i).m_128437_("defenseIncidents", 10).m_128728_(0).m_128405_("schema", 1);
                }
            }
            // The same tag, loaded after the edit, restores no incident for the sect.
            assertEquals(0, SectSavedData.load(saved).defenseIncidentCountForGameTest(sect.id), "a whole-roster incident of schema 1 is not restored");
        } finally {
            sects.removeMember(victim.m_20148_());
            victim.m_146870_();
        }
    }

    @Test
    void theGuardsOfTheRetaliatingRoleTurnOnAMarkedEnemyAndRememberHim() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(87_300, 64, 100);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 860_005L, center, false, 32);
        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        guard.m_6034_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, center, null, null, null, false);
        host.level.m_7967_(guard);
        sects.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, center, null, null, null);
        // A new player with a random UUID, so nothing ties him to the sect before the mark.
        net.minecraft.server.level.ServerPlayer intruder = new net.minecraft.server.level.ServerPlayer(host.server, host.level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "h2intruder"));
        intruder.m_6034_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        host.level.m_7967_(intruder);
        try {
            sects.markEnemyAndRetaliate(host.level, sect, intruder, SectRole.GUARD_DISCIPLE, false);
            assertTrue(sects.isEnemyOfSect(sect.id, intruder));
            // The guard's target is set at once by the call, with no ticks between.
            assertSame(intruder, guard.m_5448_(), "the guard of the retaliating role turns on him");
            guard.rememberCombatThreat(intruder);
            // After rememberCombatThreat the guard's last attacker is the intruder.
            assertSame(intruder, guard.m_21188_(), "a remembered threat is the guard's last attacker");
        } finally {
            // The enemy mark is cleared before the entities are discarded.
            sects.clearEnemy(sect.id, intruder.m_20148_());
            sects.removeMember(guard.m_20148_());
            guard.m_146870_();
            intruder.m_146870_();
        }
    }
}
