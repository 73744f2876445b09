/*
 * Runs a hunt journey against a zombie. A generated sect gets a Qi Refining cultivator registered
 * as an inner disciple, and a zombie placed one block away along x holds in its main hand the same
 * item the hunt seeks. The hunt is begun, its target acquired, and the level ticked ten times. The
 * prey must be dead and the journey in its returning or arriving phase, which the class comment
 * credits to the prey's guaranteed drop lying on the ground. The finally block settles the
 * journey's data.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A hunt journey: the hunter kills its prey, and the prey's guaranteed drop on the ground sends it home. */
class JourneyKindTest {
    @Test
    void aHuntKillsItsPreyAndTurnsHomeWithTheDroppedGoods() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        // This centre and seed differ from those of the other sect tests here, so each test gets
        // its own generated sect.
        BlockPos center = new BlockPos(143_100, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_430_001L, center, false, 1);
        WanderingCultivatorEntity hunter = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        hunter.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        hunter.m_21557_(true);
        hunter.setRealmForGameTest(Realm.QI_REFINING);
        hunter.assignSectMembershipForGameTest(record.id, record.name, SectRole.INNER_DISCIPLE, center);
        level.m_7967_(hunter);
        // Registration returns true only when it accepts the cultivator as a new member.
        assertTrue(data.registerNpcMember(hunter, record.id, SectRole.INNER_DISCIPLE, center, null, null, null));
        Zombie prey = EntityType.f_20501_.m_20615_(level);
        prey.m_7678_(center.m_123341_() + 1.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        prey.m_21557_(true);
        prey.m_21153_(1.0F);
        // The zombie holds the very item the hunt is begun with below, so its drop is the goods
        // that turn the hunt home.
        prey.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42583_));
        prey.m_21409_(EquipmentSlot.MAINHAND, 2.0F);
        level.m_7967_(prey);

        // The call returns true when the journey has started.
        assertTrue(data.beginJourneyForGameTest(level, record.id, hunter.m_20148_(), SectSavedData.JourneyKind.HUNT,
                new ItemStack(Items.f_42583_)));
        try {
            // The target is acquired as its own step before any tick, so the ten ticks only have
            // to cover the kill and the turn home.
            assertTrue(data.acquireJourneyTargetForGameTest(level, record.id, hunter.m_20148_()));
            host.tick(10);
            assertFalse(prey.m_6084_(), "the hunter kills its prey");
            // Either phase passes, so the test does not depend on how far the return has got
            // within ten ticks.
            assertTrue(Set.of("returning", "arriving").contains(data.journeyPhaseForGameTest(record.id, hunter.m_20148_())),
                    "the dropped goods turn the hunt home: " + data.journeyPhaseForGameTest(record.id, hunter.m_20148_()));
        } finally {
            // Settles the journey even when an assertion failed, so no open journey is left on the
            // shared sect data.
            data.settleJourneyDataLayerForGameTest(level, record.id, hunter.m_20148_());
        }
    }
}
