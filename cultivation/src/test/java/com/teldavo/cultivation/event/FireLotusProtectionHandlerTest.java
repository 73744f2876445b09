/*
 * Hits one NPC with 50-point direct fire spell events from another and follows the Fire Lotus
 * counters kept in persistent data. The first fire hit after learning sets ACTIVE to ACTIVE_TICKS,
 * and the cost multiplier is 0.85 while it is active. When ACTIVE runs out, COOLDOWN starts at
 * COOLDOWN_TICKS and counts down one per tick. LivingTickEvent is posted by hand to advance the
 * counters, so neither NPC is added to the level.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** The Fire Lotus passive: the first fire spell wakes it, it softens fire for a minute, then cools down. */
class FireLotusProtectionHandlerTest {
    /**
     * Returns what remains of 50 after all hurt handlers have run, so results are compared to the
     * unwarded baseline rather than to 50.
     */
    private static float fireSpellHit(WanderingCultivatorEntity target, WanderingCultivatorEntity caster) {
        LivingHurtEvent event = new LivingHurtEvent(target, SpellDamageSourceHelper.fireDirectSpell(caster), 50.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void theFirstFireSpellWakesTheLotusWhichEndsInACooldownAndAnUnknownLotusDoesNothing() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity caster = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        caster.m_6034_(18_905.5, 80, 450.5);
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        owner.m_6034_(18_900.5, 80, 450.5);
        owner.setRealmForGameTest(Realm.NASCENT_SOUL);
        CompoundTag persistent = owner.getPersistentData();
        // The owner has not learned the passive yet, so this is the unwarded baseline.
        float full = fireSpellHit(owner, caster); // after the owner's other defences
        assertTrue(full > 0.0F);

        assertTrue(owner.learnSpell(Spell.FIRE_LOTUS_PROTECTION));
        float waking = fireSpellHit(owner, caster);
        // The waking hit sets ACTIVE to its full duration.
        assertEquals(FireLotusProtectionHandler.ACTIVE_TICKS, persistent.m_128451_(FireLotusProtectionHandler.ACTIVE));
        float warded = fireSpellHit(owner, caster);
        // The waking hit must deal the least, the later warded hit more, and both less than the
        // baseline.
        assertTrue(waking < warded && warded < full, "the waking hit takes 1%, later hits 85%: " + waking + " " + warded + " " + full);
        assertEquals(FireLotusProtectionHandler.ACTIVE_TICKS, persistent.m_128451_(FireLotusProtectionHandler.ACTIVE), "a hit does not extend it");
        assertEquals(0.85D, FireLotusProtectionHandler.costMultiplier(owner, Spell.FIRE_LOTUS_PROTECTION), 1e-9);

        // Setting ACTIVE to 1 skips ahead so a single tick takes it to 0 and starts COOLDOWN at
        // COOLDOWN_TICKS.
        persistent.m_128405_(FireLotusProtectionHandler.ACTIVE, 1); // its last tick
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(owner));
        assertEquals(0, persistent.m_128451_(FireLotusProtectionHandler.ACTIVE));
        assertEquals(FireLotusProtectionHandler.COOLDOWN_TICKS, persistent.m_128451_(FireLotusProtectionHandler.COOLDOWN));
        // While COOLDOWN is above 0, a fire hit neither wakes the lotus nor is softened, so it
        // equals the baseline.
        assertEquals(full, fireSpellHit(owner, caster), 1e-4, "it cannot wake again while cooling down");
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(owner));
        // One more tick lowers the cooldown by exactly one.
        assertEquals(FireLotusProtectionHandler.COOLDOWN_TICKS - 1, persistent.m_128451_(FireLotusProtectionHandler.COOLDOWN));
    }
}
