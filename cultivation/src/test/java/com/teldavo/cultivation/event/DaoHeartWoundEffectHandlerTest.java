/*
 * Tests how the DAO_HEART_WOUND effect meets the Forge effect events. It uses bare anonymous Mobs
 * that are never added to the level. A DENY set in advance on the Applicable event must be turned
 * into ALLOW by a listener. Once applied, the wound resists m_21195_ while time is left on it,
 * gives way at a duration of 1, and leaves other effects removable.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;

class DaoHeartWoundEffectHandlerTest {
    @Test
    void theWoundIsAlwaysApplicableAndCannotBeRemovedBeforeItsLastTick() {
        Launcher host = TestHost.get();
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        MobEffectEvent.Applicable applicable = new MobEffectEvent.Applicable(mob,
                new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 200));
        // Starting from DENY shows that the listener overrides a refusal, rather than the test
        // merely seeing a default result.
        applicable.setResult(Event.Result.DENY);
        MinecraftForge.EVENT_BUS.post(applicable);
        assertEquals(Event.Result.ALLOW, applicable.getResult());

        assertTrue(mob.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 200)));
        assertFalse(mob.m_21195_(ModEffects.DAO_HEART_WOUND.get()), "a milk bucket does not wash the wound away");
        assertTrue(mob.m_21023_(ModEffects.DAO_HEART_WOUND.get()));
        Mob fading = new Mob(new EntityType<Mob>(), host.level) {
        };
        fading.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), 1));
        // A separate mob with a one-tick instance stands for the wound's last tick.
        assertTrue(fading.m_21195_(ModEffects.DAO_HEART_WOUND.get()), "on its last tick the wound may go");

        // A vanilla effect on the same mob still comes off, so the refusal applies only to the
        // wound.
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200));
        assertTrue(mob.m_21195_(MobEffects.f_19600_));
    }
}
