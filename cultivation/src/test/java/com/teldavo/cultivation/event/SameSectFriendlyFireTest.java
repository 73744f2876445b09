/*
 * Builds an isolated generated sect with two NPC members two blocks apart, joins the host player
 * as an outer disciple, and hits one member twice through the level's damage sources. With
 * same-sect immunity on, the hit returns false and changes neither the victim's health nor its
 * target. With immunity off, the hit lands, SectSavedData books the player and the victim as a
 * fighting pair, and only the struck NPC targets the player. The finally block restores immunity,
 * clears hostility, leaves the sect, removes and discards both NPCs, then drops the sect record.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/**
 * A member who keeps same-sect immunity cannot hit a sect mate; one who drops it and strikes a mate
 * starts a fight between the two: the struck NPC turns on him, the other mates stay out of it.
 */
class SameSectFriendlyFireTest {
    @Test
    void anOptedInHitOnASectMateLetsOnlyTheVictimRetaliate() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(112_300, 64, 300);
        // Seed 112_301 and a center near x 112_300 keep this sect and its members apart from other
        // tests' sects.
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 112_301L, center, false, 32);
        WanderingCultivatorEntity victim = member(host, sects, sect, 112_300.5);
        WanderingCultivatorEntity mate = member(host, sects, sect, 112_302.5);
        try {
            assertTrue(sects.joinPlayer(host.player, sect.id, SectRole.OUTER_DISCIPLE));
            float health = victim.m_21223_();
            assertFalse(victim.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F), "immune, the blow is stopped");
            assertTrue(victim.m_21223_() == health && victim.m_5448_() == null, "and starts nothing");

            sects.setSameSectImmunity(host.player, false);
            // The victim's f_19802_ is reset before the second hit, so that hit is judged afresh.
            victim.f_19802_ = 0;
            assertTrue(victim.m_6469_(host.level.m_269111_().m_269075_(host.player), 1.0F), "without immunity it lands");
            assertTrue(sects.hasSameSectCombatPair(host.player, victim), "the two are booked as a fighting pair");
            assertSame(host.player, victim.m_5448_(), "the struck mate turns on its attacker");
            assertNull(mate.m_5448_(), "the other mates stay out of it");
        } finally {
            sects.setSameSectImmunity(host.player, true);
            sects.clearPlayerHostility(host.player.m_20148_());
            sects.leavePlayer(host.player, sect.id);
            List.of(victim, mate).forEach(npc -> {
                sects.removeNpcMember(npc);
                npc.m_146870_();
            });
            sects.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    /**
     * Each member has automatic combat targeting turned off, so any target it has afterwards can
     * only come from the retaliation under test. Membership is recorded both on the entity and in
     * the saved data.
     */
    private static WanderingCultivatorEntity member(Launcher host, SectSavedData sects, SectSavedData.SectRecord sect, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.m_21557_(true);
        npc.m_6034_(x, 64, 300.5);
        host.level.m_7967_(npc);
        npc.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, null);
        sects.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
        return npc;
    }
}
