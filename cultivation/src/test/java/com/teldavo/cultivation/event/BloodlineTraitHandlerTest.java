/*
 * Checks the Xuan Wu bloodline's damage cut by posting a damage event for the player and reading
 * the amount after the handlers run. As a human, a 10-point hit passes unchanged. As a demon with
 * a full bloodline share it drops to 8, the next hit is 10 again, and after 200 ticks the cut
 * applies once more. The attacker is never added to the level and only serves as the source's
 * entity. The player's cultivation data is restored at the end.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** The Xuan Wu bloodline's armour: one hit in every 200 ticks is cut by 20% (by blood share); humans get nothing. */
class BloodlineTraitHandlerTest {
    private static float hit(Launcher host, Mob attacker, float amount) {
        // The amount is read back from the event, so whatever the handlers set on it is what the
        // test sees.
        LivingDamageEvent damage = new LivingDamageEvent(host.player, new DamageSource(null, attacker), amount);
        MinecraftForge.EVENT_BUS.post(damage);
        return damage.getAmount();
    }

    @Test
    void aXuanWuDemonShrugsOffOneHitInTwoHundredTicksAndAHumanNone() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob attacker = new Mob(new EntityType<Mob>(), host.level) {
        };
        attacker.m_6034_(21_300.5, 70, 100.5);
        try {
            data.setRace(Race.HUMAN);
            data.setBloodline(BeastLineage.XUAN_WU);
            // Setting the Xuan Wu bloodline on a human must leave the hit untouched, so race alone
            // decides eligibility.
            assertEquals(10.0F, hit(host, attacker, 10.0F), 1.0E-4F, "a human has no bloodline armour");

            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            // A share of 1.0 gives the full 20%: 10 becomes 8.
            assertEquals(1.0, data.bloodlineShare(), 1.0E-9);
            assertEquals(8.0F, hit(host, attacker, 10.0F), 1.0E-4F, "the first hit is cut by 20%");
            assertEquals(10.0F, hit(host, attacker, 10.0F), 1.0E-4F, "then the armour rests");
            // Waits out the 200-tick window before the cut can apply again.
            host.tick(200);
            assertEquals(8.0F, hit(host, attacker, 10.0F), 1.0E-4F, "200 ticks later it holds again");
        } finally {
            data.deserializeNBT(saved);
            attacker.m_146870_();
        }
    }
}
