/*
 * Checks that a weasel struck by the player takes that player as its target, accepts a given item
 * as breeding food, and does not count itself as a threat. The player's position, health and an
 * abilities flag are saved first. They are restored in finally, followed by one tick.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HuangshulangEntityTest {
    @Test
    void aWeaselHitByAPlayerTurnsOnThatPlayer() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        float health = host.player.m_21223_();
        // Saved because the test sets this flag to false, and finally must put back whatever the
        // player had.
        boolean instabuild = host.player.m_150110_().f_35937_;
        HuangshulangEntity weasel = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        try {
            weasel.m_6034_(12060.5D, 70.0D, 70.5D);
            weasel.m_6518_(host.level, host.level.m_6436_(weasel.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            host.level.m_7967_(weasel);
            // The player stands 6 blocks along x from the weasel at 12060.5, with full health.
            host.player.m_6034_(12066.5D, 70.0D, 70.5D);
            host.player.m_21153_(host.player.m_21233_());
            host.player.m_150110_().f_35937_ = false;
            assertTrue(weasel.isValidThreat(host.player));
            // The weasel may evade a blow by its agility (a random draw): the player strikes until one lands.
            boolean landed = false;
            // Strikes up to 20 blows of 2.0 and stops at the first that returns true, so the test
            // fails only if all 20 miss.
            for (int blow = 0; blow < 20 && !landed; blow++) landed = weasel.m_6469_(new DamageSource(null, host.player), 2.0F);
            assertTrue(landed);
            // Three ticks let the weasel react before its target is read.
            host.tick(3);
            assertSame(host.player, weasel.m_5448_());
            assertTrue(weasel.m_6898_(new ItemStack(Items.f_42581_)), "its breeding food");
            assertFalse(weasel.isValidThreat(weasel));
        } finally {
            weasel.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21153_(health);
            host.player.m_150110_().f_35937_ = instabuild;
            host.tick(1);
        }
    }
}
