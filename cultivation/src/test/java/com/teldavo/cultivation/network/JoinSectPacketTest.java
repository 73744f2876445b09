/*
 * Sends join and leave packets for a generated sect that has a master NPC two blocks from the
 * player. Each outcome is read from the translation key in the last message the player received,
 * alongside the roster. A join naming an id the master does not have is refused as master-only,
 * while a join through the master succeeds once and then reports that the player is already a
 * member. A leave naming a different sect id is refused as stale and keeps membership, the right
 * id leaves, and a second leave reports that the player is not a member. Both members are removed
 * from the roster and the NPC is discarded afterwards.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Joining a sect at its master and leaving it again, as the sect screen's buttons send them. */
class JoinSectPacketTest {
    /**
     * Reads the newest message. It needs at least one received message, since an empty list fails
     * on index -1.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    @Test
    void aPlayerJoinsAtANearbyMasterAndLeavesOnlyTheSectItNames() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 14007L,
                BlockPos.f_121853_, false, 32);
        WanderingCultivatorEntity master = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        host.level.m_7967_(master);
        master.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
        try {
            // Registers the NPC as master on the roster and also on the entity itself, before any
            // join request is sent.
            sects.registerNpcMember(master, sect.id, SectRole.MASTER, BlockPos.f_121853_, null, null, null);
            master.assignSectMembership(sect.id, sect.name, SectRole.MASTER, null, null, null, null, false);
            // An id that is not the master's, so the join is refused as master-only and no
            // membership is created.
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(-12345));
            assertTrue(lastMessage(host).contains("sect.join.master_only"), lastMessage(host));
            assertFalse(sects.isRegisteredMember(host.player));

            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(master.m_19879_()));
            assertTrue(lastMessage(host).contains("sect.joined"), lastMessage(host));
            assertTrue(sects.isRegisteredMemberOfSect(sect.id, host.player));
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(master.m_19879_()));
            assertTrue(lastMessage(host).contains("sect.join.already_member"), lastMessage(host));

            // The real sect id plus a suffix is refused as stale, and membership stays.
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id + "_old"));
            assertTrue(lastMessage(host).contains("sect.leave.stale_sect"), lastMessage(host));
            assertTrue(sects.isRegisteredMember(host.player));
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            assertTrue(lastMessage(host).contains("sect.leave.success"), lastMessage(host));
            assertFalse(sects.isRegisteredMember(host.player));
            ModNetwork.CHANNEL.sendToServer(new LeaveSectPacket(sect.id));
            assertTrue(lastMessage(host).contains("sect.leave.not_member"), lastMessage(host));
        } finally {
            sects.removeMember(host.player.m_20148_());
            sects.removeMember(master.m_20148_());
            master.m_146870_();
        }
    }
}
