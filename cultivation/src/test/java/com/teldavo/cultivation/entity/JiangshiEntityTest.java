/*
 * Sets a jiangshi on a cow with raised health and checks over 40 ticks that the strike lands with
 * no entity tick failure in the output. It then marks the jiangshi sealed through its persistent
 * data and expects it to drop its target. finally discards both entities and ticks once.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import org.junit.jupiter.api.Test;

class JiangshiEntityTest {
    @Test
    void aJiangshiStrikesItsTargetUntilItIsSealed() {
        Launcher host = TestHost.get();
        JiangshiEntity jiangshi = ModEntities.JIANGSHI.get().m_20615_(host.level);
        Cow target = EntityType.f_20557_.m_20615_(host.level); // living food with no agility to side-step the strike by chance
        try {
            jiangshi.m_6034_(12050.5D, 70.0D, 60.5D);
            jiangshi.m_6518_(host.level, host.level.m_6436_(jiangshi.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // The cow is placed 1.5 blocks from the jiangshi along x.
            target.m_6034_(12052.0D, 70.0D, 60.5D);
            target.m_21557_(true); // the target stands still and outlives the strikes: the strike and the seal are under test
            target.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
            target.m_21153_(500.0F);
            host.level.m_7967_(jiangshi);
            host.level.m_7967_(target);
            jiangshi.m_6710_(target);
            float before = target.m_21223_();
            // Called once with its result ignored before ticking; the later call's result is
            // searched for a tick failure.
            TestHost.output();
            host.tick(40);
            assertFalse(TestHost.output().contains("Entity tick failed"));
            assertTrue(target.m_21223_() < before, "the strike lands");

            // Sealing is applied as a boolean flag in the jiangshi's persistent data; two ticks
            // later its target must be gone.
            jiangshi.getPersistentData().m_128379_("JiangshiSealed173", true);
            host.tick(2);
            assertNull(jiangshi.m_5448_(), "a sealed jiangshi drops its target");
        } finally {
            jiangshi.m_146870_();
            target.m_146870_();
            host.tick(1);
        }
    }
}
