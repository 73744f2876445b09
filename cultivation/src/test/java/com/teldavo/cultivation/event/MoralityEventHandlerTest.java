/*
 * Checks how MoralityEventHandler scores a player's kills. die posts a LivingDeathEvent whose
 * damage source names the player, after setting the victim's health to zero when stands is true.
 * The handler settles at the end of the tick, so morality is read after host.tick(1). The test
 * covers a monster kill, a second victim worth DELTA_KILL_MORTAL, a victim left alive, a cancelled
 * event and a death with no killer, and restores the saved data at the end.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** A kill moves the killer's morality when the death stands at the end of the tick: +1 for a monster, -10 for a villager. */
class MoralityEventHandlerTest {
    /**
     * A bare Mob that implements Enemy counts as hostile without a registered monster type; each
     * one is placed at x 20,900.5.
     */
    private static class Monster extends Mob implements Enemy {
        Monster(Launcher host) {
            super(new EntityType<Mob>(), host.level);
            m_6034_(20_900.5, 70, 100.5);
        }
    }

    /**
     * When stands is false, health is left as it is, giving a death event for a victim that is
     * still alive.
     */
    private static LivingDeathEvent die(Launcher host, LivingEntity victim, boolean stands) {
        if (stands) {
            victim.m_21153_(0.0F);
        }
        // The first source argument is null and the second is the player, so the player is the
        // killer whose morality moves.
        LivingDeathEvent death = new LivingDeathEvent(victim, new DamageSource(null, host.player));
        MinecraftForge.EVENT_BUS.post(death);
        return death;
    }

    @Test
    void aStandingKillMovesTheKillersMoralityAndASurvivedOneDoesNot() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            int start = data.getMorality();
            die(host, new Monster(host), true);
            assertEquals(start, data.getMorality(), "settled only at the end of the server tick");
            host.tick(1);
            assertEquals(start + MoralityEventHandler.DELTA_KILL_HOSTILE, data.getMorality());

            // The second victim is made from an entity type and placed two blocks from the
            // monsters; its kill is expected to add DELTA_KILL_MORTAL.
            LivingEntity villager = EntityType.f_20492_.m_20615_(host.level);
            villager.m_6034_(20_902.5, 70, 100.5);
            die(host, villager, true);
            host.tick(1);
            // Both deltas now add on top of start: with the +1 and -10 of the class comment, a
            // start of 0 ends at -9.
            assertEquals(start + MoralityEventHandler.DELTA_KILL_HOSTILE + MoralityEventHandler.DELTA_KILL_MORTAL,
                    data.getMorality());

            // before is the baseline for the two cases that must not move morality.
            int before = data.getMorality();
            die(host, new Monster(host), false);
            // Health is zero here, so only the cancellation can keep this death from counting.
            LivingDeathEvent cancelled = new LivingDeathEvent(new Monster(host), new DamageSource(null, host.player));
            cancelled.getEntity().m_21153_(0.0F);
            cancelled.setCanceled(true);
            MinecraftForge.EVENT_BUS.post(cancelled);
            host.tick(1);
            assertEquals(before, data.getMorality(), "a victim still alive, or a cancelled death, counts for nothing");

            // A counted kill is posted alongside the unclaimed one, so the same tick must settle
            // the real kill and ignore the other.
            die(host, new Monster(host), true);
            // The cast to Entity picks the constructor that takes an entity, leaving the source
            // with no killer.
            LivingDeathEvent unclaimed = new LivingDeathEvent(new Monster(host), new DamageSource(null, (net.minecraft.world.entity.Entity) null));
            unclaimed.getEntity().m_21153_(0.0F);
            MinecraftForge.EVENT_BUS.post(unclaimed);
            host.tick(1);
            assertEquals(before + MoralityEventHandler.DELTA_KILL_HOSTILE, data.getMorality(), "a death without a killer moves no one");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
