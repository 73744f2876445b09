/*
 * Checks that the periodic cleanup of bloodline state leaves alone a player who is still in the
 * level. The player's data is saved and made a Xuan Wu demon, and 200 ticks pass. Then a bare
 * mob's hits are posted as damage events: the first is cut by the armour, and the next, 120 ticks
 * on, passes whole because the cooldown survived. The saved data is put back and the mob discarded
 * in finally.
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

/** The 100-tick sweep forgets only bodies that left the world: the player in the level keeps his Xuan armour cooldown across it. */
class BloodlineTraitSweepTest {
    /**
     * Posts the event straight to the Forge bus and returns the amount as every subscriber left
     * it, so a cut by the armour shows up in the result.
     */
    private static float hit(Launcher host, Mob attacker, float amount) {
        LivingDamageEvent damage = new LivingDamageEvent(host.player, new DamageSource(null, attacker), amount);
        MinecraftForge.EVENT_BUS.post(damage);
        return damage.getAmount();
    }

    @Test
    void theSweepKeepsThePlayersArmourCooldown() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Mob attacker = new Mob(new EntityType<Mob>(), host.level) {
        };
        attacker.m_6034_(90_020.5, 70, 20.5);
        try {
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            host.tick(200);
            // 10 in, 8 out: the armour took 2 and its cooldown starts.
            assertEquals(8.0F, hit(host, attacker, 10.0F), 1.0E-4F, "the armour holds");
            host.tick(120);
            // If the sweep had dropped the cooldown, the armour would act again and this would
            // read 8.
            assertEquals(10.0F, hit(host, attacker, 10.0F), 1.0E-4F,
                    "120 ticks later, past a sweep, the armour still rests");
        } finally {
            data.deserializeNBT(saved);
            attacker.m_146870_();
        }
    }
}
