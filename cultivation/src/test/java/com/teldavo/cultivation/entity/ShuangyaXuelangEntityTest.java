/*
 * Checks the frost wolf's pack setup and its bite. Five wolves are spawned naturally in a row, and
 * each spawn is passed the group data the previous one returned, so all of them join one pack led
 * by the first wolf. After that, a pup saved and loaded into a new wolf keeps its pack id and
 * leader. The second test starts a bite on a zombie, checks that it lands on the sixth tick, and
 * shows that the bite cooldown survives a save and reload.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import org.junit.jupiter.api.Test;

class ShuangyaXuelangEntityTest {
    @Test
    void aNaturalPackIsTwoGoldenCoreAdultsAndThreePupsUnderOneLeader() {
        Launcher host = TestHost.get();
        List<ShuangyaXuelangEntity> pack = new ArrayList<>();
        try {
            // Starts as null so the first wolf founds the pack; each later spawn receives what the
            // one before it returned.
            SpawnGroupData group = null;
            for (int i = 0; i < 5; i++) {
                ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(host.level);
                // The wolves are spaced two blocks apart along x, for example 12110.5, 12112.5 and
                // so on up to 12118.5.
                wolf.m_6034_(12110.5D + i * 2, 70.0D, 120.5D);
                group = wolf.m_6518_(host.level, host.level.m_6436_(wolf.m_20183_()), MobSpawnType.NATURAL, group, null);
                // Called straight after each natural spawn setup, before the wolf is kept for the
                // checks.
                wolf.clearPendingNaturalSpawnSubstitution();
                pack.add(wolf);
            }
            UUID packId = pack.get(0).getPackId();
            UUID leader = pack.get(0).m_20148_();
            for (int i = 0; i < 5; i++) {
                ShuangyaXuelangEntity wolf = pack.get(i);
                // The first two members, indexes 0 and 1, are adults; indexes 2, 3 and 4 are pups.
                assertEquals(i >= 2, wolf.m_6162_(), "member " + i + " age");
                // The adults are Golden Core and the pups Qi Refining.
                assertSame(i < 2 ? Realm.GOLDEN_CORE : Realm.QI_REFINING, wolf.getRealm());
                assertEquals(packId, wolf.getPackId());
                assertEquals(leader, wolf.getPackLeaderUuid());
            }
            ShuangyaXuelangEntity loaded = ModEntities.SHUANGYA_XUELANG.get().m_20615_(host.level);
            // A pup's full save tag is loaded into a fresh wolf, which checks that the pack id and
            // leader UUID are stored in the save data.
            loaded.m_20258_(pack.get(3).m_20240_(new CompoundTag()));
            assertEquals(packId, loaded.getPackId());
            assertEquals(leader, loaded.getPackLeaderUuid());
        } finally {
            pack.forEach(ShuangyaXuelangEntity::m_146870_);
        }
    }
    @Test
    void aBiteLandsOnItsSixthTickAndItsCooldownSurvivesAReload() {
        Launcher host = TestHost.get();
        ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(host.level);
        net.minecraft.world.entity.LivingEntity prey = // a zombie has no agility to side-step the bite by chance
                net.minecraft.world.entity.EntityType.f_20501_.m_20615_(host.level);
        try {
            wolf.m_6034_(12120.5D, 70.0D, 126.5D);
            wolf.m_6518_(host.level, host.level.m_6436_(wolf.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // The zombie is 1.5 blocks east of the wolf, close enough for the bite.
            prey.m_6034_(12122.0D, 70.0D, 126.5D);
            host.level.m_7967_(wolf);
            host.level.m_7967_(prey);
            float before = prey.m_21223_();
            assertTrue(wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.BITE, prey));
            // After five ticks nothing has landed yet.
            host.tick(5);
            assertEquals(before, prey.m_21223_(), "no bite before its sixth tick");
            // The sixth tick lands the bite.
            host.tick(1);
            assertTrue(prey.m_21223_() < before, "the bite lands");
            // Exactly one hit is counted as settled for the attack.
            assertEquals(1, wolf.settledAttackHitsForGameTest());
            int cooldown = wolf.biteCooldown();
            assertTrue(cooldown > 0);
            // The wolf reloads its own save tag, so any cooldown kept only at runtime would show
            // up as a mismatch.
            wolf.m_7378_(wolf.m_20240_(new CompoundTag()));
            assertEquals(cooldown, wolf.biteCooldown());
            assertFalse(wolf.beginAttackForGameTest(ShuangyaXuelangEntity.AnimationTrack.BITE, prey), "no second bite while cooling down");
        } finally {
            wolf.m_146870_();
            prey.m_146870_();
            host.tick(1);
        }
    }
}
