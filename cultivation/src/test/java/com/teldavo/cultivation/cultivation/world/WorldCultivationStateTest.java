package com.teldavo.cultivation.cultivation.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * A kill that fills the last point of a slowed (Overworld) bar takes only the raw input that
 * point still needs, so the world's carry ends empty and the kill budget is charged that much;
 * a body that drank Meng Po's soup takes nothing.
 */
class WorldCultivationStateTest {
    @Test
    void theLastPointTakesOnlyWhatItNeedsAndTheSoupRefuses() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.SOUL_FORMATION);
            data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            long max = data.getMaxCultivation();
            data.setCultivationProgress(max - 1L);
            CompoundTag carry = new CompoundTag();
            carry.m_128405_("Remainder", 90);
            data.worldCultivation().load(carry);
            kill(host, 150_010.5D);
            assertEquals(max, data.getCultivationProgress(), "the last point is filled");
            assertEquals(0, data.worldCultivation().remainder(), "nothing is left in the carry");
            assertEquals(10, data.getImmortalBloodCultivationGainedInWindow(), "ten raw points were taken, not twenty");

            data.setCultivationProgress(0L);
            data.setMengPoSoupReady(true);
            kill(host, 150_014.5D);
            assertEquals(0L, data.getCultivationProgress(), "the soup refuses the gain");
            assertEquals(0, data.worldCultivation().remainder(), "and leaves the carry alone");
        } finally {
            data.deserializeNBT(saved);
        }
    }

    /** A zombie of 1000 health (20 raw points to an Immortal Blood Body) slain by the player. */
    private static void kill(Launcher host, double x) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        zombie.m_21153_(1000.0F);
        zombie.m_6034_(x, 61.0D, 80.5D);
        host.level.m_7967_(zombie);
        zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 100_000.0F);
        host.tick(1);
        zombie.m_146870_();
    }
}
