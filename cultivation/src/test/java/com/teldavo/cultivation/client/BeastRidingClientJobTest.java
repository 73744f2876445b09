/*
 * Spawns a Jinyu Xuanhuang, binds it to the host player through BeastPacts, mounts it with sneak
 * and interact, and drives it with the forward key. It checks that both the server player and the
 * client player ride it and that it moves more than one block along z. The finally block
 * dismounts, ticks, puts the player back at the saved spot, removes the pact and discards the pet.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The owner mounts a tamed Jinyu Xuanhuang by sneak and use, and the forward key rides it forward. */
class BeastRidingClientJobTest {
    @Test
    void theForwardKeyRidesTheMountedBeast() {
        Launcher host = TestHost.get();
        // The starting position is saved so the finally block can put the player back.
        Vec3 home = host.player.m_20182_();
        Mob pet = ModEntities.JINYU_XUANHUANG.get().m_20615_(host.level);
        try {
            pet.m_7678_(11_700.5D, 80.0D, 500.5D, 0.0F, 0.0F);
            // The pet is prepared as if it came from a spawn egg before it is added to the level.
            pet.m_6518_(host.level, host.level.m_6436_(pet.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            host.level.m_7967_(pet);
            // The player stands 1.5 blocks from the pet along z at the same x, close enough to
            // interact.
            host.player.m_7678_(11_700.5D, 80.0D, 499.0D, 0.0F, 0.0F);
            // The claim must succeed for the player to be the pet's owner, which the mount needs.
            assertTrue(BeastPacts.get(host.level).claim(host.player, pet, Realm.NASCENT_SOUL));
            Minecraft.m_91087_().m_91152_(null); // the keys reach the world with no screen open
            host.run("key key.sneak down");
            // Sneak is held only across the interact, which targets the pet by its entity id.
            host.run("interact " + pet.m_19879_());
            host.run("key key.sneak up");
            assertSame(pet, host.player.m_20202_(), TestHost.output());
            // One tick lets the client learn of the mount.
            host.run("tick 1");
            assertSame(pet, Minecraft.m_91087_().f_91074_.m_20202_(), "the client's player rides it too");

            // At yaw 0 forward runs along +z, so the gain in z measures the ride.
            double start = pet.m_20189_();
            host.run("key key.forward 10");
            assertTrue(pet.m_20189_() - start > 1.0D, "ridden forward: " + pet.m_20182_());
        } finally {
            host.player.m_8127_();
            // The dismount is ticked to the client before the player is moved home.
            host.run("tick 1");
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            BeastPacts.get(host.level).remove(pet.m_20148_());
            pet.m_146870_();
        }
    }
}
