/*
 * Tests RealmOpposition, which turns the positions of two cultivators into a damage multiplier.
 * One test compares a real hit by a first-layer Qi Refining player on a Golden Core NPC with the
 * multiplier computed from both positions. The other pins the curve and the position formula at
 * fixed points.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class RealmOppositionTest {
    @Test
    void aBlowAtAHigherRealmIsScaledDownByTheGap() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        npc.m_6034_(14120.0D, 64.0D, 120.0D);
        host.level.m_7967_(npc);
        try {
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(1L);
            npc.setRealm(Realm.GOLDEN_CORE);
            // The attacker's position comes first and the target's second; the blow on the NPC is
            // then expected to be scaled by exactly this value.
            double scale = RealmOpposition.multiplier(RealmOpposition.position(host.player), RealmOpposition.position(npc));
            org.junit.jupiter.api.Assertions.assertTrue(scale < 1.0D, "a golden core stands above a first-layer refiner");
            float before = npc.m_21223_();
            npc.m_6469_(new DamageSource(null, host.player), 2.0F);
            // A 2-point blow at scale s must remove 2 * s health, for example 0.5 at a scale of
            // 0.25.
            assertEquals(2.0F * (float) scale, before - npc.m_21223_(), 1.0E-4F);
        } finally {
            data.deserializeNBT(saved);
            npc.m_146870_();
        }
    }

    @Test
    void theSuppressionCurveFallsByGapToAFloorAndNeverHelpsTheHigherSide() {
        // An attacker at or above the target, or any negative position, leaves the multiplier at
        // 1.0, so the curve never helps the higher side.
        assertEquals(1.0D, RealmOpposition.multiplier(2.0D, 1.0D));
        assertEquals(1.0D, RealmOpposition.multiplier(1.0D, 1.0D));
        assertEquals(1.0D, RealmOpposition.multiplier(-1.0D, 3.0D));
        assertEquals(1.0D, RealmOpposition.multiplier(3.0D, -1.0D));
        // The gap is the target minus the attacker: a gap of 0.5 gives 0.8, 1 gives 0.6, 1.5 gives
        // 0.425, 2 gives 0.25 and 4 gives 0.125, while a gap of 40 sits at the 0.05 floor.
        assertEquals(0.8D, RealmOpposition.multiplier(1.0D, 1.5D), 1.0E-9D);
        assertEquals(0.6D, RealmOpposition.multiplier(1.0D, 2.0D), 1.0E-9D);
        assertEquals(0.425D, RealmOpposition.multiplier(1.0D, 2.5D), 1.0E-9D);
        assertEquals(0.25D, RealmOpposition.multiplier(1.0D, 3.0D), 1.0E-9D);
        assertEquals(0.125D, RealmOpposition.multiplier(1.0D, 5.0D), 1.0E-9D);
        assertEquals(0.05D, RealmOpposition.multiplier(0.0D, 40.0D), 1.0E-9D);
        // Early Qi Refining with no layers is position 1.0, and five layers raise it to 1.25,
        // which is 0.05 per layer at this stage.
        assertEquals(1.0D, RealmOpposition.position(Realm.QI_REFINING, SubStage.EARLY, 0L, 0), 1.0E-9D);
        assertEquals(1.25D, RealmOpposition.position(Realm.QI_REFINING, SubStage.EARLY, 5L, 0), 1.0E-9D);
    }
}
