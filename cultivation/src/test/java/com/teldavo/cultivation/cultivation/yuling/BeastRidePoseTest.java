/*
 * Mounts the shared player on a freshly made Jinyu Xuanhuang and then a Mowu, claiming each at
 * Nascent Soul and mounting through BeastRiding. For each it checks that the player rides that
 * beast and that BeastRideSeats.local gives a seat centred in x and z and above zero in y. After
 * each ride the player dismounts and the pact is removed, so the next beast is claimed from a
 * clean state. Finally position, riding and both beasts are undone.
 */
package com.teldavo.cultivation.cultivation.yuling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The owner rides a tamed Jinyu Xuanhuang and a Mowu: the seat comes from each one's riding rig. */
class BeastRidePoseTest {
    @Test
    void theOwnerRidesATamedJinyuXuanhuangAndAMowuOnTheirRigsSeats() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        Mob jinyu = ModEntities.JINYU_XUANHUANG.get().m_20615_(host.level);
        Mob mowu = ModEntities.MOWU.get().m_20615_(host.level);
        try {
            for (Mob pet : new Mob[] {jinyu, mowu}) {
                pet.m_6034_(11_600.5D, 80.0D, 500.5D);
                pet.m_6518_(host.level, host.level.m_6436_(pet.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
                host.level.m_7967_(pet);
                host.player.m_6034_(11_600.5D, 80.0D, 501.5D);
                // Both beasts use the same spot, which is why each pact is removed before the loop
                // moves on.
                assertTrue(BeastPacts.get(host.level).claim(host.player, pet, Realm.NASCENT_SOUL));
                assertTrue(BeastRiding.mount(host.player, pet));
                assertSame(pet, host.player.m_20202_());
                // The rig's seat anchor sits at the rig's origin: 1.501 above the mount's feet before its scale.
                Vec3 seat = BeastRideSeats.local(pet);
                assertEquals(0.0D, seat.f_82479_, 1.0E-6);
                assertTrue(seat.f_82480_ > 0.0D, "the seat is above the mount's feet: " + seat);
                assertEquals(0.0D, seat.f_82481_, 1.0E-6);
                host.player.m_8127_();
                BeastPacts.get(host.level).remove(pet.m_20148_());
            }
            // The Mowu is cast to CultivatorLike so its bloodline can go to MowuRules.stage; only
            // a stage of at least 0 is required.
            assertTrue(MowuRules.stage(((com.teldavo.cultivation.entity.npc.CultivatorLike) mowu).bloodline()) >= 0);
        } finally {
            host.player.m_8127_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            jinyu.m_146870_();
            mowu.m_146870_();
            host.tick(1);
        }
    }
}
