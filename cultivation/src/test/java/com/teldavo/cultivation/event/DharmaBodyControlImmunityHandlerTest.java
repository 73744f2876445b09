/*
 * Exercises two sides of Dharma Body control handling: a one-shot cleanse that strips controls
 * from a mob and reports which kinds it removed, and an ongoing immunity that denies such effects
 * as they are about to be applied. The second test turns the body on only through the persistent
 * flag teldavoCultivationDharmaBodyActive. It posts Forge MobEffectEvent.Applicable events
 * straight onto the event bus and reads DENY or DEFAULT from each result, with time stasis kept
 * outside the Dharma immunity.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.ControlKind;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import java.util.Set;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import org.junit.jupiter.api.Test;

class DharmaBodyControlImmunityHandlerTest {
    @Test
    void anActivationCleanseClearsEveryControlAndReportsItsKinds() {
        Launcher host = TestHost.get();
        // An anonymous Mob subclass gives a bare mob with no cultivation of its own for the
        // cleanse to work on.
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(14050.0D, 64.0D, 50.0D);
        host.level.m_7967_(mob);
        try {
            assertFalse(DharmaBodyControlImmunityHandler.hasCleansableControl(mob));
            // On a mob with nothing to clear, the cleanse reports no change; the later call on the
            // same mob is contrasted with this.
            assertFalse(DharmaBodyControlImmunityHandler.cleanseForActivation(mob).changed());
            // A freeze count of 120 and four effects are applied; the assertions show that three
            // of the effects are controls and the fourth is helpful and must survive.
            mob.m_146917_(120);
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200));
            mob.m_7292_(new MobEffectInstance(ModEffects.MOSS_ROOT_BIND.get(), 200));
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200));
            mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200));
            assertTrue(DharmaBodyControlImmunityHandler.hasCleansableControl(mob));
            // Four controls are removed but only three kinds are reported, because the result
            // holds kinds as a set and two of the effects fall under the same kind.
            var result = DharmaBodyControlImmunityHandler.cleanseForActivation(mob);
            assertEquals(Set.of(ControlKind.VANILLA_FREEZE, ControlKind.MOVEMENT_SLOWDOWN, ControlKind.BLINDNESS),
                    result.clearedKinds());
            // The freeze counter is reset to zero, not merely reduced.
            assertEquals(0, mob.m_146888_());
            assertFalse(mob.m_21023_(MobEffects.f_19597_) || mob.m_21023_(ModEffects.MOSS_ROOT_BIND.get())
                    || mob.m_21023_(MobEffects.f_19610_));
            assertTrue(mob.m_21023_(MobEffects.f_19600_), "a helpful effect is not a control");
            assertFalse(DharmaBodyControlImmunityHandler.hasCleansableControl(mob));
        } finally {
            mob.m_146870_();
        }
    }

    @Test
    void aManifestedDharmaBodyRefusesControlsButNotTimeStasis() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        MobEffectEvent.Applicable before = new MobEffectEvent.Applicable(npc, new MobEffectInstance(MobEffects.f_19597_, 100));
        MinecraftForge.EVENT_BUS.post(before);
        // Before the flag is set, the handler leaves the event at DEFAULT, so the effect would
        // apply as usual.
        assertEquals(Event.Result.DEFAULT, before.getResult());
        assertFalse(DharmaBodyControlImmunityHandler.isImmune(npc, ControlKind.VANILLA_FREEZE));

        // This persistent boolean alone makes the handlers treat the fresh entity as having a
        // manifested body, with no realm or Qi set on it.
        npc.getPersistentData().m_128379_("teldavoCultivationDharmaBodyActive", true);
        MobEffectEvent.Applicable slow = new MobEffectEvent.Applicable(npc, new MobEffectInstance(MobEffects.f_19597_, 100));
        MinecraftForge.EVENT_BUS.post(slow);
        assertEquals(Event.Result.DENY, slow.getResult());
        // Time stasis stays at DEFAULT even with the body active, matching isDharmaImmune
        // returning false for TIME_STASIS below.
        MobEffectEvent.Applicable stasis = new MobEffectEvent.Applicable(npc, new MobEffectInstance(ModEffects.TIME_STASIS.get(), 100));
        MinecraftForge.EVENT_BUS.post(stasis);
        assertEquals(Event.Result.DEFAULT, stasis.getResult());
        assertTrue(DharmaBodyControlImmunityHandler.isImmune(npc, ControlKind.VANILLA_FREEZE));
        assertTrue(DharmaBodyControlImmunityHandler.isDharmaImmune(npc, ControlKind.WATER_PRISON));
        assertFalse(DharmaBodyControlImmunityHandler.isDharmaImmune(npc, ControlKind.TIME_STASIS));
        // A null entity yields false rather than an exception.
        assertFalse(DharmaBodyControlImmunityHandler.isImmune(null, ControlKind.VANILLA_FREEZE));
    }
}
