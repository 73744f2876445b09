/*
 * Checks that Fireball, cast through NpcSpellCaster, fires a TeldavoFireballEntity that moves
 * across an 8-block gap on the x axis and hurts the target it reaches. The first test pits a
 * Golden Core cultivator against a zombie. The second has two cultivators cast at each other at
 * the same moment, so each ball has to pass the other one. Both tests find their fireballs with
 * the balls helper and remove them in finally, together with the entities they spawned.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator's Fireball is a real shot: it flies from the caster across the gap and burns the foe it meets. */
class CultivatorFireballTest {
    @Test
    void theFireballFliesToTheFoeAndHurtsIt() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            // Golden Core realm, a forced Fireball and 10,000 of 10,000 combat qi give the
            // cultivator everything it needs to cast at once.
            npc.setRealmForGameTest(Realm.GOLDEN_CORE);
            npc.forceLearnSpellForGameTest(Spell.FIREBALL);
            npc.setCombatQiForGameTest(10_000L, 10_000L);
            npc.m_21557_(true);
            foe.m_21557_(true);
            // The foe sits 8 blocks farther along x on the same row, so a ball moving toward it
            // must show a growing x.
            npc.m_6034_(112_500.5, 64, 200.5);
            foe.m_6034_(112_508.5, 64, 200.5);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            float health = foe.m_21223_();

            // cast must report success, and at least one fireball must then lie within 24 blocks
            // of the caster's box.
            assertTrue(NpcSpellCaster.cast(npc, Spell.FIREBALL, foe));
            List<TeldavoFireballEntity> shot = balls(npc);
            assertFalse(shot.isEmpty());
            // The first ball's x is recorded, and after 4 ticks it must be larger, which shows the
            // ball moved toward the foe at the higher x.
            double start = shot.get(0).m_20185_();
            host.tick(4);
            assertTrue(shot.get(0).m_20185_() > start, "the ball flies toward the foe: " + shot.get(0).m_20182_());
            // 16 more ticks (20 in all) give the ball time to cover the 8 blocks. The foe must
            // then have less health, must name the caster as the one who hurt it, and the ball
            // must be gone.
            host.tick(16);
            assertTrue(foe.m_21223_() < health, "it reaches the foe and burns it: " + foe.m_21223_());
            assertSame(npc, foe.m_21188_(), "the caster is the one who hurt it");
            assertTrue(shot.get(0).m_213877_(), "the ball is spent");
        } finally {
            // The balls are searched around npc only, and the 24-block box covers the foe's spot 8
            // blocks away.
            balls(npc).forEach(TeldavoFireballEntity::m_146870_);
            npc.m_146870_();
            foe.m_146870_();
        }
    }

    @Test
    void twoCultivatorsFireballsPassEachOtherAndBothLand() {
        Launcher host = TestHost.get();
        // The duelists stand 8 blocks apart on x, so their balls fly toward each other along the
        // same line.
        WanderingCultivatorEntity a = duelist(host, 112_600.5);
        WanderingCultivatorEntity b = duelist(host, 112_608.5);
        try {
            float healthA = a.m_21223_();
            float healthB = b.m_21223_();
            assertTrue(NpcSpellCaster.cast(a, Spell.FIREBALL, b));
            assertTrue(NpcSpellCaster.cast(b, Spell.FIREBALL, a));
            // 20 ticks is long enough for each ball to pass the other and land; the test passes
            // only if both health values drop.
            host.tick(20);
            assertTrue(a.m_21223_() < healthA && b.m_21223_() < healthB,
                    "each ball flies on past the other to its foe: " + a.m_21223_() + ", " + b.m_21223_());
        } finally {
            // Both duelists lie inside the 24-block box around a, so this one search also catches
            // any ball left by b.
            balls(a).forEach(TeldavoFireballEntity::m_146870_);
            a.m_146870_();
            b.m_146870_();
        }
    }

    /**
     * Builds a Golden Core cultivator that knows Fireball and has 10,000 of 10,000 combat qi. It
     * places the cultivator at the given x on a fixed row and adds it to the level.
     */
    private static WanderingCultivatorEntity duelist(Launcher host, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.forceLearnSpellForGameTest(Spell.FIREBALL);
        npc.setCombatQiForGameTest(10_000L, 10_000L);
        npc.m_21557_(true);
        npc.m_6034_(x, 64, 200.5);
        host.level.m_7967_(npc);
        return npc;
    }

    /**
     * Lists every TeldavoFireballEntity inside the cultivator's bounding box grown by 24 blocks on
     * each side.
     */
    private static List<TeldavoFireballEntity> balls(WanderingCultivatorEntity npc) {
        return npc.m_9236_().m_45976_(TeldavoFireballEntity.class, npc.m_20191_().m_82400_(24.0));
    }
}
