/*
 * Sets up an isolated generated sect with one GUARD_DISCIPLE NPC and a player who joins it as an
 * outer disciple, puts a HIGH_FORMATION_CORE_PLATE six blocks south of the center, and reports a
 * manual disarm of that plate by the member through SectArrayGuard274.afterManualDisarm with a
 * MEMBER decision. After two server ticks the guard's target must be the very same player object.
 * The finally block reverses each change in turn: the array-guard record, both roster entries,
 * both entities and the plate block.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A member who disarms the sect's array unbidden is disciplined: the sect's guards turn on him, sect-mate though he is. */
class SectGuardDisciplineTest {
    @Test
    void theGuardsHoldTheDisciplinedMemberAsTheirTarget() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(88_500, 64, 100);
        // The area at the center is kept loaded so the guard standing there keeps running through
        // host.tick below.
        TestHost.keepLoaded(host.level, center, center);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 880_011L, center, false, 32);
        WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        guard.m_6034_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        // Membership is given twice, to the entity here and to the saved roster by
        // registerNpcMember, so both views name the same sect and role.
        guard.assignSectMembership(sect.id, sect.name, SectRole.GUARD_DISCIPLE, center, null, null, null, false);
        host.level.m_7967_(guard);
        sects.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, center, null, null, null);
        ServerPlayer member = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "h2disarmer"));
        // The member stands four blocks east of the guard, at x + 4.5 against the guard's x + 0.5.
        member.m_6034_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        host.level.m_7967_(member);
        BlockPos platePos = center.m_7918_(0, 0, 6);
        host.level.m_7731_(platePos, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        try {
            assertTrue(sects.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE));
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(platePos);
            SectArrayGuard274.afterManualDisarm(member, plate,
                    new SectArrayGuard274.Decision(SectArrayGuard274.Disarm.MEMBER, sect.id));
            host.tick(2);
            assertSame(member, guard.m_5448_(), "the guard keeps the disciplined member as its target");
        } finally {
            sects.arrayGuard.death(host.server, member.m_20148_());
            sects.removeMember(member.m_20148_());
            sects.removeMember(guard.m_20148_());
            guard.m_146870_();
            member.m_146870_();
            host.level.m_7731_(platePos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
