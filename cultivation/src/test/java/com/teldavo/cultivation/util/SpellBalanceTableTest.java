/*
 * Gives the test player the Qi Refining realm, with Basic Mind as the equipped technique and Demon
 * Slayer equipped as well. It spawns a zombie and a cow, and both are hit from the player. A
 * 10-point hit must take 1.06 times the cow's loss off the zombie. With both raised to 500 health,
 * a 100-point hit must take exactly 3 more off the zombie than off the cow.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** The Demon Slayer art's blow on an undead body adds 6 % of the hit, held to the realm's rider cap; a living body takes the plain hit. */
class SpellBalanceTableTest {
    @Test
    void aDemonSlayersBlowAddsItsUndeadShareUpToTheRealmsCap() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        LivingEntity zombie = EntityType.f_20501_.m_20615_(host.level);
        LivingEntity cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            data.setRealm(Realm.QI_REFINING);
            data.learnTechnique(Technique.BASIC_MIND.id());
            data.learnTechnique(Technique.DEMON_SLAYER.id());
            data.setEquippedTechniqueId(Technique.BASIC_MIND.id());
            data.equipTechnique(Technique.DEMON_SLAYER.id());
            zombie.m_6034_(118070.5D, 61.0D, 70.5D);
            cow.m_6034_(118073.5D, 61.0D, 70.5D);
            host.level.m_7967_(zombie);
            host.level.m_7967_(cow);
            float cowBefore = cow.m_21223_();
            cow.m_6469_(host.level.m_269111_().m_269075_(host.player), 10.0F);
            // The cow's loss stands as the plain hit, so the zombie's loss is measured against it
            // rather than against the raw 10.
            float plain = cowBefore - cow.m_21223_();
            float zombieBefore = zombie.m_21223_();
            zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 10.0F);
            assertEquals(plain * 1.06F, zombieBefore - zombie.m_21223_(), 1.0e-4F, "6 % more on the undead than on a living body");
            // Both mobs go to 500 health so the 100-point hit kills neither, and each full loss
            // can be read.
            zombie.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
            zombie.m_21153_(500.0F);
            zombie.f_19802_ = 0;
            cow.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
            cow.m_21153_(500.0F);
            cow.f_19802_ = 0;
            cow.m_6469_(host.level.m_269111_().m_269075_(host.player), 100.0F);
            zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 100.0F);
            // A 6 % share of a 100-point plain hit would add about 6. The expected extra is 3,
            // half of that, which is the Qi Refining cap the test name refers to.
            assertEquals((500.0F - cow.m_21223_()) + 3.0F, 500.0F - zombie.m_21223_(), 1.0e-3F,
                    "a Qi Refining cultivator's share stops at half the percent");
        } finally {
            zombie.m_146870_();
            cow.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
