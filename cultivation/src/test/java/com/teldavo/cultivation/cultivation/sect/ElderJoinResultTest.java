/*
 * Sends join requests to a sect elder through the mod channel, as the sect screen's button does,
 * and follows the player's sect role, mentor and the snapshot's canJoin flag. At the Qi Refining
 * middle substage the first request makes the player a mentorless servant, and a second request is
 * refused. At the late substage the elder takes the player as an outer disciple with itself as
 * mentor, after which canJoin is false. Once the player is removed and marked an enemy, canJoin
 * stays false. The finally block removes the player and the isolated sect and discards the elder.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.JoinSectPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** Asking a sect elder to join, as the sect screen's join button sends it: the Qi Refining late gate. */
class ElderJoinResultTest {
    /**
     * Reads the newest chat message the player received; it needs at least one message, since an
     * empty list makes the index -1.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    @Test
    void anElderTakesANewcomerBelowTheGateAsServantAndApprenticesHimOnceAtTheGate() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 58001L, BlockPos.f_121853_, false, 32);
        WanderingCultivatorEntity elder = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        host.level.m_7967_(elder);
        elder.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
        CultivationData cultivation = CultivationCapability.get(host.player).orElseThrow();
        try {
            // The elder is recorded in the sect's saved data and also given its own membership, so
            // the record and the entity both name it an elder.
            sects.registerNpcMember(elder, sect.id, SectRole.ELDER, BlockPos.f_121853_, null, null, null);
            elder.assignSectMembership(sect.id, sect.name, SectRole.ELDER, null, null, null, null, false);
            cultivation.setRealm(Realm.QI_REFINING);
            cultivation.setSubStage(SubStage.MIDDLE);
            // Even below the gate the snapshot offers a join, so the gate is enforced only when
            // the request arrives.
            assertTrue(sects.snapshot(host.player, elder).m_128471_("canJoin"));

            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(elder.m_19879_()));
            // The message is passed as the failure text so a wrong outcome shows which key came
            // back.
            assertTrue(lastMessage(host).contains("elder_gate_servant"), lastMessage(host));
            assertEquals(SectRole.SERVANT, sects.roleOf(host.player));
            // A servant gets no mentor; that is why the offer stays open in the next check.
            assertNull(sects.mentorIdOf(host.player));
            // The screen the join opened is the first contact with the sect, and a mentorless
            // servant still sees the elder's offer; asking again below the gate is refused.
            assertTrue(sects.sectInteractedForGameTest(sect.id));
            assertTrue(sects.snapshot(host.player, elder).m_128471_("canJoin"));
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(elder.m_19879_()));
            assertTrue(lastMessage(host).contains("elder_gate_refused"), lastMessage(host));
            assertEquals(SectRole.SERVANT, sects.roleOf(host.player));

            // Moving to the late substage is what passes the gate on the third request.
            cultivation.setSubStage(SubStage.LATE);
            ModNetwork.CHANNEL.sendToServer(new JoinSectPacket(elder.m_19879_()));
            assertTrue(lastMessage(host).contains("mentor.accepted"), lastMessage(host));
            assertEquals(SectRole.OUTER_DISCIPLE, sects.roleOf(host.player));
            // The mentor is the elder's UUID, not its entity id, which the packets use.
            assertEquals(elder.m_20148_(), sects.mentorIdOf(host.player));
            // With a role and a mentor, the player is offered nothing more by this elder.
            assertFalse(sects.snapshot(host.player, elder).m_128471_("canJoin"));

            // An enemy of the sect is offered nothing.
            sects.removeMember(host.player.m_20148_());
            sects.markEnemyAndRetaliate(host.level, sect, host.player, SectRole.NONE, false);
            assertFalse(sects.snapshot(host.player, elder).m_128471_("canJoin"));
        } finally {
            // Runs even after a failed assertion, so the shared player never leaves the test as a
            // sect member.
            sects.removeMember(host.player.m_20148_());
            sects.removeGeneratedSectRecordForGameTest(sect.id);
            elder.m_146870_();
        }
    }
}
