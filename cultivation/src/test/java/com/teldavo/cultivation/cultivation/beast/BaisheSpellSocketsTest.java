/*
 * Spawns a Baishe in the shared host world, forces its realm to Nascent Soul, then claims it for
 * the player and mounts it. Casting Aqua Burst through BaisheSpells.begin gives a pose whose clip
 * is "aqua_burst". After five ticks the rider's seat from BeastRideSeats must equal the clip's
 * seat sample at the pose's current tick, scaled by the snake's combat scale. The finally block
 * undoes the setup: it cancels the cast, dismounts, returns the player, drops the pact, removes
 * the snake and ticks once.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.cultivation.yuling.BeastRideSeats;
import com.teldavo.cultivation.cultivation.yuling.BeastRiding;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BaisheEntity;
import com.teldavo.cultivation.entity.BaisheSpells;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Baishe casts from its clip's spell socket, and the player riding it sits on the clip's seat while it casts. */
class BaisheSpellSocketsTest {
    @Test
    void aBaisheCastsWithItsOwnerOnItsBackAndTheSeatFollowsTheClip() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        BaisheEntity snake = ModEntities.BAISHE.get().m_20615_(host.level);
        try {
            snake.m_6034_(39100.5D, 64.0D, 80.5D);
            // Finalizes the spawn as if from a spawn egg. That spawn rolls a realm, which the next
            // lines override.
            snake.m_6518_(host.level, host.level.m_6436_(snake.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            host.level.m_7967_(snake);
            // A Nascent Soul snake knows the Baishe arts, whatever realm its spawn rolled.
            BeastCapability.get(snake).ifPresent(data -> data.setRealm(Realm.NASCENT_SOUL));
            // Copies the overridden realm into the snake's mirrored state before it is claimed and
            // asked which spells it knows.
            snake.syncCultivationMirror(false);
            host.player.m_6034_(39100.5D, 64.0D, 81.5D);
            // The claim and the mount must both succeed, and the player's vehicle must then be the
            // snake.
            assertTrue(BeastPacts.get(host.level).claim(host.player, snake, Realm.NASCENT_SOUL));
            assertTrue(BeastRiding.mount(host.player, snake));
            assertSame(snake, host.player.m_20202_());

            Spell spell = Spell.BAISHE_AQUA_BURST;
            assertTrue(snake.knowsSpell(spell), "the snake knows " + snake.getSpellIds());
            assertTrue(BaisheSpells.begin(snake, spell), "the cast starts");
            BaisheSpells.Pose pose = BaisheSpells.pose(snake, 1F);
            assertNotNull(pose);
            assertEquals("aqua_burst", pose.clip());
            // Five ticks run past the four-tick blend, so the seat should match the clip sample to
            // within 1e-6.
            host.tick(5);
            // The seat blends from the body's seat to the clip's over four ticks, then holds the clip's sample.
            Vec3 seat = BeastRideSeats.local(snake);
            // The pose is read again after ticking so the sample uses the clip's current tick. The
            // local offset is then scaled by BaisheCombat.scale for the snake.
            Vec3 clip = BaisheSpellSeats.local("aqua_burst", BaisheSpells.pose(snake, 1F).ticks())
                    .m_82490_(BaisheCombat.scale(snake));
            assertEquals(clip.f_82479_, seat.f_82479_, 1e-6);
            assertEquals(clip.f_82480_, seat.f_82480_, 1e-6);
            assertEquals(clip.f_82481_, seat.f_82481_, 1e-6);
        } finally {
            BaisheSpells.cancel(snake);
            host.player.m_8127_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            BeastPacts.get(host.level).remove(snake.m_20148_());
            snake.m_146870_();
            // Ticks once after the removal so the world moves past the cleanup before the next
            // test.
            host.tick(1);
        }
    }
}
