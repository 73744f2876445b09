/*
 * Runs a hunt journey against one of the mod's beasts. A generated sect gets a Qi Refining
 * cultivator registered as an inner disciple, and a Xuan Gui beast of the same realm is placed one
 * block away along x. A hunt journey for a Xuan armor shard is begun, its target acquired, and the
 * level ticked ten times. The prey must be dead and the journey in its returning or arriving
 * phase, which the class comment credits to the goods the beast's death left on its body. The
 * finally block settles the journey's data.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A hunt for a beast's goods: the hunter kills the beast and takes the goods its death left on the body, then turns home. */
class JourneyHuntBeastTest {
    @Test
    void aHuntTakesTheBeastsGoodsFromItsBody() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        // This centre and seed differ from those of the other sect tests here, so each test gets
        // its own generated sect.
        BlockPos center = new BlockPos(157_200, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 1_572_001L, center, false, 1);
        WanderingCultivatorEntity hunter = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        hunter.m_7678_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        hunter.m_21557_(true);
        hunter.setRealmForGameTest(Realm.QI_REFINING);
        // The entity is given its membership before it joins the level and is registered with the
        // sect's saved data after.
        hunter.assignSectMembershipForGameTest(record.id, record.name, SectRole.INNER_DISCIPLE, center);
        level.m_7967_(hunter);
        // Registration returns true only when it accepts the cultivator as a new member.
        assertTrue(data.registerNpcMember(hunter, record.id, SectRole.INNER_DISCIPLE, center, null, null, null));
        XuanGuiEntity prey = ModEntities.XUAN_GUI.get().m_20615_(level);
        prey.m_7678_(center.m_123341_() + 1.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        prey.m_21557_(true);
        level.m_7967_(prey);
        // The beast's realm is set through its capability after it joins the level; if the
        // capability is absent, no realm is set and no error is raised.
        BeastCapability.get(prey).ifPresent(beast -> beast.setRealm(Realm.QI_REFINING));
        prey.m_21153_(1.0F);

        // The stack names the goods the hunt seeks, and the call returns true when the journey has
        // started.
        assertTrue(data.beginJourneyForGameTest(level, record.id, hunter.m_20148_(), SectSavedData.JourneyKind.HUNT,
                new ItemStack(ModItems.XUAN_ARMOR_SHARD.get())));
        try {
            // The target is acquired as its own step before any tick, so the ten ticks only have
            // to cover the kill and the turn home.
            assertTrue(data.acquireJourneyTargetForGameTest(level, record.id, hunter.m_20148_()));
            host.tick(10);
            assertFalse(prey.m_6084_(), "the hunter kills its prey");
            // Either phase passes, so the test does not depend on how far the return has got
            // within ten ticks.
            assertTrue(Set.of("returning", "arriving").contains(data.journeyPhaseForGameTest(record.id, hunter.m_20148_())),
                    "the goods on the body turn the hunt home: " + data.journeyPhaseForGameTest(record.id, hunter.m_20148_()));
        } finally {
            // Settles the journey even when an assertion failed, so no open journey is left on the
            // shared sect data.
            data.settleJourneyDataLayerForGameTest(level, record.id, hunter.m_20148_());
        }
    }
}
